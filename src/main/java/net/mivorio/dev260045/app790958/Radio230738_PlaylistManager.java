/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: load reads a
 * file through Playlist.PlaylistLoader and rejects it when it is older than a maximum age, expand
 * rebuilds the current playlist from four string-array resources through Playlist.PlaylistBuilder
 * and may then save it, and save writes the current playlist to a file. Every status change goes
 * through setStatus, which also stores the status name in shared preferences so the static
 * getStatus helpers can read it without a service instance. A cancel intent is acted on in
 * onStartCommand on the main thread, which sets the volatile cancelled flag, cancels the active
 * loader or expander and stops the service. The current playlist lives in a static field shared
 * across instances.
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
 * A background service responsible for loading, expanding and saving playlists.
 * 
 * <p>Upon completion of an action, the service broadcasts a local intent with a category of {@link android.content.Intent#CATEGORY_DEFAULT}
 * and one of the following actions:
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #BROADCAST_ERROR}</li>
 * </ul>
 */
public class Radio230738_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, but the extras below use a different one, so
	 * senders should use the constants rather than build the strings.
	 */
	private static final String ACTION_PREFIX 				= "net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.";
	/** Intent used to load a playlist from file. */
	public static final String 	ACTION_LOAD 				= ACTION_PREFIX + "action.LOAD";
	/** Intent used to expand a playlist. */
	public static final String 	ACTION_EXPAND 				= ACTION_PREFIX + "action.EXPAND";
	/** Intent used to save a playlist to file. */
	public static final String 	ACTION_SAVE 				= ACTION_PREFIX + "action.SAVE";
	/** Intent broadcast when a playlist has been loaded. */
	public static final String  BROADCAST_PLAYLIST_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Intent broadcast when a playlist has been saved. */
	public static final String  BROADCAST_PLAYLIST_SAVED 	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Intent broadcast when a playlist has been expanded. */
	public static final String 	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Intent broadcast when a playlist wasn't loaded for any reason, such as being older than the limit supplied, or not being found. */
	public static final String 	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Intent broadcast when an action failed or was cancelled. */
	public static final String 	BROADCAST_ERROR 			= ACTION_PREFIX + "broadcast.ERROR";
	/** Intent to request that all current actions be cancelled. */
	public static final String 	ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Input filename for load and save, echoed back in loaded, not-loaded, saved and error
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME 				= "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by expand; when set, the expanded playlist is saved to EXTRA_FILENAME, and a null
	 * filename there makes savePlaylist report ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING 	= "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns the age check off; when absent, onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS 		= "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four IDs name string arrays used by expand; each defaults to 0 when absent.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID 	= "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID 			= "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 			= "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The ID of the affected playlist. */
	public static final String EXTRA_PLAYLIST_ID 			= "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
	/** The status of the playlist manager. */
	public static final String EXTRA_STATUS 				= "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
	/**
	 * Preferences file and key where setStatus persists the status name.
	 */
	private static final String PREFS_NAME					= "net.mivorio.dev260045.app790958.Radio230738.PlaylistManager";
	private static final String PREF_STATUS 				= "STATUS";
	/**
	 * Assigned in onCreate, so it is null before the service is created.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status 	= PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each expand and kept afterwards, so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared in this instance, so any load or expand this
     * instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

	public Radio230738_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio230738_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates an intent that loads the specified playlist regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio230738_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 makes loadPlaylist skip the age check entirely.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the playlist only when the loader succeeded and the file is fresh enough. Age is the
	 * time at call start minus the loader's timestamp: start 10,000,000 and timestamp 9,000,000
	 * give delta 1,000,000, accepted with a one-day limit but STALE with a limit of 500,000. A
	 * negative delta (timestamp ahead of now) also counts as STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field before load starts so a cancel arriving meanwhile can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader changes no status and a failed one sets ERROR_LOADING; both
				// return null. The caller then decides between a cancellation and a not-loaded
				// broadcast.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long delta = start - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (delta < 0 || delta > maxAgeMilliSecs)) {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here; currentPlaylist is only replaced later by
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file gets its
				// own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sends the current status in EXTRA_STATUS, so callers must call setStatus before this;
	 * filename and ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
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
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING, otherwise writes
	 * through a loader wrapping the playlist and broadcasts SAVED or an error.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    	setStatus(PlaylistStatus.SAVING);
        // Assigning the field while status is SAVING means onDestroy leaves this save running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
			loader.save(this, filename);
        	// Status is stored before the broadcast so a receiver that calls getStatus sees SAVED.
        	setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status and persists its enum name for getStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Save in preferences so it can be queried without a reference to the service.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns the currently loaded playlist, or null if no current play list exists.
	 * @return The currently loaded playlist, or null if no current play list exists.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Gets the current status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading because expand replaces the current playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand may save once it finishes.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here and reused for all broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
    	// A save in progress is allowed to finish; a pending or running load is marked cancelled
    	// by setting its state directly.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over any result; the expander checked here is whatever the
					// last expand in this instance left behind.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Loading or expanding was cancelled
        	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers calling getCurrentPlaylist
								// already see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist so later changes to the field do not affect this
				// expand.
				final Playlist original = currentPlaylist;
				Playlist playlist = null;
				if (original != null) {
					final String currentPlaylistId = original.id;
					final int filesId 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename 		= intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a missing one does not.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resource is read, so a cancel already received skips the
					// build.
					if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, original.id);
			    		return;
					} else {
						if (original != null) {
							final Resources res = getResources();
							if (res != null) {
								// Stored in the field before building so a cancel from
								// onStartCommand can reach it while addTracks runs.
								expander = new Playlist.PlaylistBuilder(original.id, original.title);
								if (expander != null) {
									// Each of the four resource extras must name a string array;
									// getStringArray throws Resources.NotFoundException for an ID
									// such as the 0 default.
									final String[] files 			= res.getStringArray(filesId);
									final String[] titles 			= res.getStringArray(titlesId);
									final String[] descriptions 	= res.getStringArray(descriptionsId);
									final String[] trackTypes 		= res.getStringArray(trackTypesId);
									// The built playlist keeps the original's ID, title, author,
									// description, artwork and category and only gains the
									// resource tracks.
									expander.author = original.author;
									expander.description = original.description;
									expander.artwork = original.artwork;
									expander.category = original.category;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Check again whether expanding was cancelled in the meantime.
					if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, currentPlaylistId);
			    	} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the original playlist, and this happens before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(original);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving happens after the expanded broadcast, so receivers hear
							// EXPANDED before SAVED or a save error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, currentPlaylistId);
						}
					}
				} else {
		    		// Expanding needs an existing current playlist; with none, the error carries
		    		// no playlist ID.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist, which may be null and then yields ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker thread is still busy
		// with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Stopping the service also runs onDestroy, which cancels the loader and expander
    			// again.
    			stopSelf();
			}
		}
        // The superclass still queues the intent, so the cancel also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
