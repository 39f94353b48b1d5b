/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status name.
 * Progress is kept as a PlaylistStatus that setStatus writes to SharedPreferences, so static
 * helpers such as readStatus and isLoading can query it from outside the service. A load reads a
 * file through Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and stores
 * it in the static current playlist. Expand rebuilds that current playlist with tracks from
 * resource string arrays and can then save it, so it depends on an earlier load or
 * setCurrentPlaylist. A cancel intent is acted on in onStartCommand, which sets a flag and cancels
 * the loader and builder.
 */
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio230652_PlaylistManager extends IntentService {

	// Prefixes
	private static final String PREFS_NAME = "net.mivorio.dev260045.app790958.Radio230652.PlaylistManager";
	/**
	 * getActionPrefix returns this prefix, and every action and broadcast name below starts with
	 * it.
	 */
	private static final String PLAYLIST_PREFIX = PREFS_NAME + ".";
	private static final String PLAYLIST_ACTIONS_PREFIX = PLAYLIST_PREFIX + "action.";
	private static final String PLAYLIST_BROADCAST_PREFIX = PLAYLIST_PREFIX + "broadcast.";
	/**
	 * Extra keys come from this separate namespace, so none of them starts with the action prefix.
	 */
	private static final String PLAYLIST_MANAGER = "net.mivorio.dev260045.app790958.PlaylistManager.";
	
	// Actions
	private static final String ACTION_LOAD = PLAYLIST_ACTIONS_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_ACTIONS_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_ACTIONS_PREFIX + "SAVE";
	private static final String EXTRA_FILENAME = PLAYLIST_MANAGER + "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER + "extra.PLAYLIST_ID";
	private static final String ACTION_CANCEL = PLAYLIST_ACTIONS_PREFIX + "CANCEL";
	/**
	 * Zero or less turns off the age check in loadPlaylist; an intent without this extra gets a
	 * one-day limit in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Read only by expand, where it is combined with the filename to decide whether savePlaylist
	 * runs after a successful expansion.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = PLAYLIST_MANAGER + "extra.STATUS";
// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_BROADCAST_PREFIX + "ERROR";
// The name of this "service"
	private static final String NAME = "Radio230652_PlaylistManager";
	// Last loaded or expanded playlist
	private static Playlist currentPlaylist;
// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
// Loader used for loading and saving
	private volatile Playlist.PlaylistLoader playlistLoader;
// Expansion worker
	private volatile Playlist.PlaylistBuilder playlistExpander;
// Whether to stop loading/expanding/saving
	private volatile boolean cancelled;
// Local broadcaster
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Sets the max age to 0, so a load started this way accepts a file of any age; only intents
	 * without the extra get the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent starter = new Intent(ACTION_LOAD, null, context, Radio230652_PlaylistManager.class);
		starter.putExtra(EXTRA_FILENAME, filename);
		starter.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return starter;
	}
	
	public static String getActionPrefix() {
		return PLAYLIST_PREFIX;
	}
	
	/**
	 * IntentService uses NAME for its worker thread.
	 */
	public Radio230652_PlaylistManager() {
		super(NAME);
	}

	/**
	 * Returns the playlist, or null. On null the status is NOT_FOUND, ERROR_LOADING or STALE, or
	 * unchanged if the loader was cancelled. The loader is kept in a field so onStartCommand and
	 * onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		if (playlistLoader == null) {
			return newPlaylist;
		} 
		try {
			// The time is taken before the read, so the age is measured from when the request
			// began.
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load leaves the status as the caller set it. A failed one reports ERROR_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long ageMillis = currentTimeMillis - playlistLoader.timestamp;
			// Example: with a maxAge of 86,400,000 (one day), a file stamped 90,000,000 ms earlier
			// is STALE, and so is a negative age from a future timestamp; a maxAge of 0 skips both
			// checks.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// On success the status is FRESH and AudioService is told before the playlist returns
			// to onHandleIntent.
			newPlaylist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(newPlaylist);
			return newPlaylist;
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Reached only after an exception, so the result here is null.
		return newPlaylist;
	}

	/**
	 * Reads the value persisted by setStatus, not the instance field, so callers without the
	 * service instance can see it. Returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Sends the current status name, so callers set the failure status first. The filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static, so the playlist outlives any one service instance; expand and save both work from
	 * it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty filename fails with ERROR_SAVING before any file is
		// touched.
		if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field while status is SAVING, which makes onDestroy leave this save
		// running.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader == null) {
			return;
		} 
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent =  new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * commit writes synchronously, so a readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast the service sends goes through this manager, so only receivers
		// registered with it in this process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; any other pending or running loader is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Invoked on the worker thread. Handles load, expand and save requests and
	 * reports the results to registered receivers through local broadcasts.
	 * A load request needs a non-empty filename.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so isLoading reports true
				// from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist result = loadPlaylist(filename, maxAge);
				// Checked after the load, so a cancel wins over any result. The flag is never
				// cleared in this instance, so every later load or expand it handles also ends as
				// cancelled.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || 
						((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (result != null) {
					if (result != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The result becomes the current playlist before the broadcast, so a
						// receiver calling getCurrentPlaylist sees it.
						setCurrentPlaylist(result);
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, for example STALE or NOT_FOUND.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Works on the current playlist; with none, it ends with ERROR_EXPANDING and an
				// error broadcast without a filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					String playlistToExpandId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean wroteToFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder takes the source's id and name. The lines below copy
							// title, description, category and options before adding the tracks
							// from the four arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								final String files[] = resources.getStringArray(filesArrayId);
								final String titles[] = resources.getStringArray(titlesArrayId);
								final String descriptions[] = resources.getStringArray(descriptionsArrayId);
								String trackTypesLabels[] = resources.getStringArray(trackTypesArrayId);
								playlistExpander.title = playlistToExpand.title;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.options = playlistToExpand.options;
								Playlist.PlaylistBuilder playlistBuilder = playlistExpander.addTracks(
										files, titles, descriptions, trackTypesLabels);
								expandedPlaylist = playlistBuilder.build();
							}
						}
					}
					// A cancelled expansion is neither broadcast nor saved
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The id captured before expansion is used here.
						broadcastError(null, playlistToExpandId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before its id is
							// broadcast.
							setCurrentPlaylist(expandedPlaylist);
							expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedPlaylistIntent);
						}
						if (wroteToFile) {
							// Runs after the expanded broadcast, taking the status on to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when nothing was built, for example when getResources returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current, which may be the result of an earlier expand.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as intents arrive, so a cancel reaches work
		// already running in onHandleIntent. The intent is still passed to super and queued, where
		// onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
// Stop the running work
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy cancelling any remaining work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
