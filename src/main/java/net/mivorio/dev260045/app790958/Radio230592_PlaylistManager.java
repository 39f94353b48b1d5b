/*
 * Loads, expands and saves a playlist on the service's worker thread and reports each outcome to
 * the app through local broadcasts. onHandleIntent picks a branch by action: load runs through
 * loadPlaylist and stores the result as the static current playlist, expand builds a larger
 * playlist from the current one plus four string-array resources and can chain into savePlaylist,
 * and save writes the current playlist. Every step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so the static isLoading, isSaving and isExpanding queries can
 * read it from any Context. Cancel requests arrive in onStartCommand on the main thread and flag
 * the running loader or expander, which the worker checks once its work returns. Expanding and
 * saving need a current playlist, so a successful load or setCurrentPlaylist must come first.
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
 * IntentService runs queued intents one at a time on a single worker thread, so loader and
 * expander only ever describe the job in progress.
 */
public class Radio230592_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX 	= "net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.";
	private static final String ACTION_LOAD 		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED 	 = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR 	 = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static so the playlist outlives each service instance; a successful load or expand replaces
	 * it, and expand and save read it.
	 */
	private static Playlist sCurrentPlaylist;

	/**
	 * setStatus writes the status here under the key STATUS, which readStatus reads back.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app790958.Radio230592.PlaylistManager";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790958.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Set by a cancel request and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Also replaced by savePlaylist with a loader wrapping the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;

	public Radio230592_PlaylistManager() {
		super("Radio230592_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;

	}

	/**
	 * Pass the result to startService; without the max-age extra, onHandleIntent would fall back
	 * to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio230592_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	sCurrentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return sCurrentPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast this service sends stays inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the save job, so it is left running.
		if (status != PlaylistStatus.SAVING && loader != null) { // Cancel loading if the service is killed, unless we're saving
			if (loader.isPending() || loader.isRunning()) {
				// Set loader state to cancelled so it should stop the loading thread
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) { // Cancel expanding if the service is killed
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return ;
        }

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
	        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default to 1 day

			// A missing filename goes out as a general error broadcast with ERROR_LOADING, not as
			// PLAYLIST_NOT_LOADED.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked before the result, so a playlist that finished loading is
			// still dropped and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					final Intent intentSuccess = new Intent();
					intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
					intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					intentSuccess.putExtra(EXTRA_FILENAME, filename);
					// Receivers get only the id; the playlist itself is read back through
					// getCurrentPlaylist.
					intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(intentSuccess);
				}
			} else {
				final Intent intentFailure = new Intent();
				intentFailure.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intentFailure.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				intentFailure.putExtra(EXTRA_STATUS, status.name());
				intentFailure.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intentFailure);
			}

		} else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;

            final Playlist currentPlaylist = getCurrentPlaylist();
            // With no current playlist there is nothing to expand, so the error carries neither
            // filename nor id.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
			final String currentPlaylistId = currentPlaylist.id;

			// All four ids must be supplied; a missing extra yields 0, which getStringArray cannot
			// resolve.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fn = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test; savePlaylist then rejects it and
			// broadcasts ERROR_SAVING after the expanded broadcast.
			final boolean saveAfterExpanding = !"".equals(fn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// No playlist loaded, so no filename is sent
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				
				final Resources resources = this.getResources();

				if(resources != null) 
				{
					// The builder starts from the current id and name, takes title, author,
					// description and category next, and then appends the resource tracks.
					expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copy the details of the current playlist to the builder
						final Playlist.PlaylistBuilder builder = expander;
						builder.title = currentPlaylist.title;
						builder.author = currentPlaylist.author;
						builder.description = currentPlaylist.description;
						builder.category = currentPlaylist.category;

						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that reached the expander during build wins over the built result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// No playlist loaded, so no filename is sent
				broadcastError(null, currentPlaylistId);
			} else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the playlist as it was before expansion, since the current
				// playlist is only replaced below.
				AudioService.onPlaylistExpanded(currentPlaylist);

				if (playlist != null) {
					final Intent intentSuccess = new Intent();
					intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(intentSuccess);
				}
				
				// Saving runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, fn);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}

		} else if (ACTION_SAVE.equals(action))
		{

			setStatus(PlaylistStatus.SAVING);

			// Save takes the static current playlist rather than an extra; if none is set, the
			// result is ERROR_SAVING.
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) 
		{
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel loading
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Cancel expanding
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

	    return super.onStartCommand(intent, flags, startId);
	}

	// A maxAgeMillis of 0 or less accepts a saved playlist of any age
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is read before loading, so age is measured from when the request
				// started.
				final long currentTimeMillis = System.currentTimeMillis();
	            loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: maxAgeMillis 86,400,000 and a timestamp two days old gives
					// 172,800,000, which is larger, so the result is STALE and null; a negative
					// age, meaning a timestamp in the future, is stale too.
					final long ageMillis = currentTimeMillis - loader.timestamp;

					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

		            playlist = loader.getPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
				} else {
					// A cancelled load that did not fail leaves the status at LOADING, and
					// onHandleIntent then sets CANCELLED_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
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

    /**
     * A missing key yields UNKNOWN; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPreferencesEditor
                    = sharedPreferences.edit();

            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns, at the cost of a disk write on the worker thread.
                sharedPreferencesEditor.commit();
            }
        }
    }

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving too, since an expand can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// A null playlist or empty filename skips the write and ends in ERROR_SAVING.
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (success) {

			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(intent);

		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	
	/**
	 * The status extra is read from the field, so callers set the status first; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
		    intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

		broadcastManager.sendBroadcast(intent);
	}
}
