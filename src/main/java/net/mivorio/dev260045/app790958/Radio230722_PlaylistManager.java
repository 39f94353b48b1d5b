/*
 * Runs playlist load, expand and save work one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. LOAD reads a file into the static
 * loadedPlaylist, EXPAND builds a new playlist from four string-array resources and replaces it,
 * and SAVE writes that playlist to a file. Each step records a PlaylistStatus in
 * SharedPreferences, so the static helpers can check progress from other components without a
 * service instance. A CANCEL intent is acted on in onStartCommand on the main thread, which marks
 * the running loader or builder through volatile fields.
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

public class Radio230722_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager; BROADCAST_ERROR always carries
	 * EXTRA_STATUS, and adds the filename or playlist ID when they are known.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the actions and broadcasts, so getActionPrefix does
	 * not match them.
	 */
	public final static String EXTRA_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
	/**
	 * Private actions, so outside callers build LOAD intents through createLoadIntent.
	 */
	private final static String ACTION_LOAD = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.action.CANCEL";
	private final static String PREFS_NAME = "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";
	
	/**
	 * The status, cancelled flag, loader and builder are volatile because onStartCommand and
	 * onDestroy read or write them on the main thread while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * An instance field, so once a CANCEL sets it, it stays set until this service instance is
	 * destroyed.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the last loaded or expanded playlist outlives a service instance; EXPAND and SAVE
	 * both read it.
	 */
	private static Playlist loadedPlaylist;

	public Radio230722_PlaylistManager() {
		super("Radio230722_PlaylistManager");
	}

	/**
	 * Shared leading part of every ACTION_ and BROADCAST_ string in this class.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		// Called when the service is created
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Called when the service is destroyed

		// stop the loader if it is still loading or saving, unless a save is underway
		if (status != PlaylistStatus.SAVING) {
			// The state is set directly on the loader rather than through a method call; the
			// SAVING check keeps a save's loader from being stopped.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// The builder is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the maximum age is one day, since 24 × 60 × 60 × 1000 is
				// 86,400,000 ms; createLoadIntent passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				// A null filename is left out of the error broadcast, because broadcastError skips
				// null extras.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);		// calls setStatus

				// Any of the three cancel signals wins over a non-null result, so a playlist read
				// just before a cancel is dropped and the static field is left unchanged.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastLoadedIntent = new Intent();
						broadcastLoadedIntent.setAction(Radio230722_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast goes out, so a receiver
						// that calls getLoadedPlaylist gets the new playlist.
						Radio230722_PlaylistManager.loadedPlaylist = loadedPlaylist;
						broadcastLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastLoadedIntent);
					}
				}
				else {
					// Reached for stale, not-found and I/O-error results, and for a timed-out
					// load. A timed-out load sets status to ERROR_LOADING, and EXTRA_STATUS carries
					// that.
					Intent broadcastNotLoadedIntent = new Intent();
					broadcastNotLoadedIntent.setAction(Radio230722_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastNotLoadedIntent);
				}
			} // end LOAD
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field, so a concurrent setLoadedPlaylist cannot
				// swap the playlist partway through this expansion.
				Playlist loadedPlaylist = Radio230722_PlaylistManager.loadedPlaylist;

				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = loadedPlaylist.id;
				// The caller must supply all four IDs; getStringArray throws
				// Resources.NotFoundException for an ID with no array, and the default of 0 is not
				// a valid resource ID.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false; savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && // require non-blank filename
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				Resources resources;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null &&
						(resources = getResources()) != null) {
					// The builder starts with the loaded playlist's ID and name, and it is stored
					// in a field so that a CANCEL or onDestroy can stop it.
					playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Carries over the creation date, next ID counter, repeat mode and default
						// net type, so the expanded playlist keeps the settings of the loaded one.
						playlistExpander.createDate = loadedPlaylist.createDate;
						playlistExpander.nextId = loadedPlaylist.nextId;
						playlistExpander.repeatMode = loadedPlaylist.repeatMode;
						playlistExpander.defaultNetType = loadedPlaylist.defaultNetType;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				// A cancelled builder is reported as CANCELLED_EXPANDING even when build returned
				// a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// notify AudioService using the unexpanded playlist
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastExpandedIntent = new Intent();
						broadcastExpandedIntent.setAction(Radio230722_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The unexpanded playlist goes to AudioService before this line replaces
						// it with the expanded one.
						Radio230722_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastExpandedIntent);
					}
					// The save runs on the same worker thread, so BROADCAST_PLAYLIST_SAVED or an
					// error follows the EXPANDED broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId); 
				}
			} // end EXPAND
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist loadedPlaylist = Radio230722_PlaylistManager.loadedPlaylist;
				// Saves whatever the static field holds at that moment; if no playlist has been
				// loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} // end SAVE
			else if (ACTION_CANCEL.equals(action)) {
				// most cancels handled in onStartCommand, since onHandleIntent won't receive extra actions until finished current one
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while the worker may still be busy, so it can flag the
			// loader and builder that are in progress.
			if (ACTION_CANCEL.equals(action)) {
				// cancel loading or expanding playlist, in progress
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service makes onDestroy run, which also cancels any pending or
				// running work.
				stopSelf();
			}
		}
		// The super call still queues this intent, so the CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the stored status rather than a service field, so it works from any component and also
	 * when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True during both steps that can end in a write.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences statusPrefs;
		SharedPreferences.Editor prefsEditor;
		// The volatile field is set first, so broadcastError and the NOT_LOADED broadcast read the
		// new status.
		this.status = newStatus;
		statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			prefsEditor = statusPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs;
		statusPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(PREF_STATUS)) {
			// The stored string always comes from an enum name in setStatus; if the key is
			// missing, the result is UNKNOWN.
			status = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before they call this.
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
	 * Helper factory method to create intent for action=LOAD in the background.
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Radio230722_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// don't set max age
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// A new loader is made for each load and kept in a field, so a CANCEL can mark it while
		// load blocks.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the age is measured from when the load
				// started.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A failed load sets ERROR_LOADING, but a cancelled one leaves LOADING in place;
				// the caller's cancel check then sets CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// exit with null playlist if the loader was cancelled or timed out
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long playlistAge = currentTime - playlistFile.timestamp;
				// With a max age of 86,400,000 and a file timestamp one hour old, the age is
				// 3,600,000, so the result is FRESH. A timestamp later than now gives a negative
				// age and STALE, unless the max age is 0 or less.
				if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
					loadedPlaylist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// notify AudioService of the loaded playlist
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// leave last-saved playlist unchanged
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// leave last-saved playlist unchanged
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Save the new playlist
	 * @param newPlaylist playlist to save
	 * @param filename file to save to
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		// A blank filename or a null playlist fails before any loader is made, and the error
		// broadcast omits a null filename.
		if (newPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the field holding the load loader; while the status is SAVING, onDestroy
		// leaves this loader running.
		playlistFile = new Playlist.PlaylistLoader(newPlaylist);
		if (playlistFile == null) {
			// unable to create the loader
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastSavedIntent = new Intent();
			broadcastSavedIntent.setAction(Radio230722_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastSavedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastSavedIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
		}
	}
	
	/**
	 * Lets other components install or read the shared playlist that EXPAND and SAVE operate on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio230722_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return Radio230722_PlaylistManager.loadedPlaylist;
	}

}
