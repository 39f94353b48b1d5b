/*
 * An Android IntentService that loads, expands and saves playlists on its worker thread, one
 * queued request at a time. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can ask through the static isLoading, isExpanding and
 * isSaving helpers without holding the service. A load reads a file through
 * Playlist.PlaylistLoader, may reject it as stale, and on success publishes it in the static
 * currentPlaylist. An expand rebuilds that current playlist from string-array resources through
 * Playlist.PlaylistBuilder and can then save it. Outcomes go out as local broadcasts, and cancel
 * requests are intercepted in onStartCommand so they reach the running job.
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

public class Radio230543_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each short-lived service instance; expand and save requests work on
	 * whatever a successful load, expand or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand runs on the main thread and flips the loader's state while
	 * onHandleIntent may be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and checked by the worker both before expanding
	 * and after loading.
	 */
	private volatile boolean cancelled = false;
	
	public Radio230543_PlaylistManager() {
		super("Radio230543_PlaylistManager");
	}
	
	/**
	 * Action and broadcast names are this prefix plus a short suffix, e.g. actionPrefix() +
	 * ACTION_LOAD ends in "PlaylistManager.action.LOAD".
	 */
	public static String actionPrefix() {
		return "net.mivorio.dev260045.app790958.Radio230543.PlaylistManager.";
	}

	/**
	 * Creates an intent that will tell the playlist manager to load a playlist.
	 * @param ctx
	 *            Context
	 * @param filename
	 *            Name of file containing playlist
	 * @return An intent
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
				Radio230543_PlaylistManager.actionPrefix() + ACTION_LOAD, null,
				ctx, Radio230543_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only tests ages when
		// the value is above 0; intents without this extra get one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static final String EXTRA_FILENAME = 
			"net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_FILES_RES_ID =
			"net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = 
			"net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_STATUS = 
			"net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
	
	/** 
	 *  The preferences for storing playlist status.
	 */
	static final String PLAYLIST_MANAGER_PREFS_NAME =
			"net.mivorio.dev260045.app790958.Radio230543.PlaylistManager";
	
	static final String PREFERENCES_MANAGER_STATUS_KEY =
			"STATUS";

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The field feeds the broadcasts, while the preference lets the static readers see the status;
	 * commit() writes synchronously so the value is stored before the next step runs.
	 */
	private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null) {
        		ed.putString(PREFERENCES_MANAGER_STATUS_KEY, status.name());
        		ed.commit();
        	}
        }
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_MANAGER_STATUS_KEY)) {
        	// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        	// constant name.
        	status = PlaylistStatus.valueOf(
        			prefs.getString(PREFERENCES_MANAGER_STATUS_KEY, 
        							PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so destroying the service does not mark an
		// in-progress save as cancelled; the expander is cancelled in any status.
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

	/**
	 * Handles cancel requests right away instead of queueing them for onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a job is
		// still running; the intent is still passed to super and later reaches onHandleIntent,
		// which ignores it.
		if (intent != null && Radio230543_PlaylistManager.actionPrefix().concat(ACTION_CANCEL).equals(intent.getAction())) {
			cancelled = true;
		    if (loader != null) {
		    	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    }
		    if (expander != null) {
		        this.expander.cancel();
		    }
		    this.stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING;
	 * an IOException from save does the same after printing its trace.
	 */
	private void savePlaylist(Playlist pls, String filename) {
		if (pls != null && filename != null && !"".equals(filename)) {
	        updateStatus(PlaylistStatus.SAVING);
	        // The loader is reused as the saver, so the loader field now points at this save job
	        // for onDestroy and cancel handling.
	        loader = new Playlist.PlaylistLoader(pls);
	        if (loader == null) {
	            return;
	        }
            try {
            	loader.save(this, filename);
            	updateStatus(PlaylistStatus.SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(Radio230543_PlaylistManager.actionPrefix().concat(BROADCAST_PLAYLIST_SAVED));
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
		}
        updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	static void setCurrentPlaylist(Playlist pls) {
		Radio230543_PlaylistManager.currentPlaylist = pls;
	}

	static Playlist getCurrentPlaylist() {
		return Radio230543_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, leaving the
	 * reason in status; a cancel without failure leaves status at LOADING for the caller to
	 * overwrite.
	 */
	private Playlist loadPlaylist(String filename, long acceptableAgeMillis) {
		Playlist pls = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		    	// Taken before loading, so time spent reading does not count toward the playlist's
		    	// age.
		    	long time0 = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: nothing was loaded
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					boolean stale = false;
					if (acceptableAgeMillis > 0) {
				    	// Example: max age 86400000, time0 100000000 and timestamp 10000000 give a
				    	// difference of 90000000, which exceeds the limit, so the playlist is
				    	// STALE; a timestamp after time0 gives a negative difference and is also
				    	// treated as stale.
				    	long timeDiff = time0 - loader.timestamp;
				    	if (timeDiff < 0 || timeDiff > acceptableAgeMillis) {
				    		stale = true;
				    	}
					}
					if (stale) {
						updateStatus(PlaylistStatus.STALE);
					} else {
				        pls = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pls);
					}
				}
			} catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pls;
	}
	
	/**
	 * The current status rides along so receivers can tell which failure happened, e.g.
	 * ERROR_SAVING versus CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(Radio230543_PlaylistManager.actionPrefix().concat(BROADCAST_ERROR));
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio230543_PlaylistManager.actionPrefix().concat(ACTION_LOAD).equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents missing the extra accept playlists up to 86400000 ms old, which is 24
				// hours.
				final long acceptableAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
	                updateStatus(PlaylistStatus.ERROR_LOADING);
    		        broadcastError(filename, null);
					return;
				}

				Playlist pls = loadPlaylist(filename, acceptableAgeMillis);
				// Cancellation is checked after the load returns because it may arrive mid-load,
				// and it wins over the result, so a playlist loaded just before the cancel is
				// discarded.
				if (cancelled || (loader != null && loader.isCancelled()) ||
			                     (expander != null && expander.isCancelled()) ) {
	                updateStatus(PlaylistStatus.CANCELLED_LOADING);
    		        broadcastError(filename, null);
				} else if (pls != null) {
	                // Announce success
	                Intent bcastIntent = new Intent();
	                bcastIntent.setAction(Radio230543_PlaylistManager.actionPrefix().concat(BROADCAST_PLAYLIST_LOADED));
	                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast so receivers that call getCurrentPlaylist see
					// the new playlist.
					Radio230543_PlaylistManager.currentPlaylist = pls;
	                bcastIntent.putExtra(EXTRA_FILENAME, filename);
	                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pls.id);
	                broadcaster.sendBroadcast(bcastIntent);
				} else {
	                Intent bcastIntent = new Intent();
	                bcastIntent.setAction(Radio230543_PlaylistManager.actionPrefix().concat(BROADCAST_PLAYLIST_NOT_LOADED));
	                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries why nothing was returned: STALE, NOT_FOUND or ERROR_LOADING as set
	                // by loadPlaylist.
	                bcastIntent.putExtra(EXTRA_STATUS, status.name());
	                bcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(bcastIntent);
				}
			} else if (Radio230543_PlaylistManager.actionPrefix().concat(ACTION_EXPAND).equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by an earlier load or setCurrentPlaylist;
				// without one it reports ERROR_EXPANDING with no id.
				Playlist curr = Radio230543_PlaylistManager.currentPlaylist;
				if (curr == null) {
					// Oops! We were expecting a playlist to be loaded
	                updateStatus(PlaylistStatus.ERROR_EXPANDING);
    		        broadcastError(null, null);
					return;
				}
				String playlistId = curr.id;
				
				// Resource ids default to 0 when the extra is missing, and getStringArray(0)
				// throws Resources.NotFoundException.
				final int filesRes = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// An empty filename disables saving; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist pls = null;
				if (cancelled) {
					// Cancelation was requested before we got to this point
	                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		        broadcastError(null, curr.id);
					return;
				} else if (curr != null) {
					Resources res = getResources();
					if (res != null) {
		                // The builder starts from the current playlist's id and name, and the
		                // metadata fields below are copied over so the expanded playlist keeps
		                // them.
		                expander = new Playlist.PlaylistBuilder(
		                					curr.id, curr.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] trackTypes = res.getStringArray(trackTypesRes);
							
							expander.description = curr.description;
							expander.imageUrl = curr.imageUrl;
							expander.author = curr.author;
							expander.genre = curr.genre;

							// OK, we have all the factors to be able to build the playlist
		    				pls = expander
		    						.addTracks(files, titles, descriptions, trackTypes)
		    						.build();
						}
					}
				}
				// Checked after build because the expander may have been cancelled from
				// onStartCommand or onDestroy while tracks were being added.
				if (expander != null && expander.isCancelled()) {
	                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		        broadcastError(null, playlistId);
				} else if (pls != null) {
	                updateStatus(PlaylistStatus.EXPANDED);
	                
	                AudioService.onPlaylistExpanded(curr);

	                if (pls != null) {
		                // Announce success
		                Intent bcastIntent = new Intent();
		                bcastIntent.setAction(Radio230543_PlaylistManager.actionPrefix().concat(BROADCAST_PLAYLIST_EXPANDED));
		                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist replaces the current one before the broadcast, so
		                // receivers and a later save both see it.
		                Radio230543_PlaylistManager.currentPlaylist = pls;
		                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pls.id);
		                broadcaster.sendBroadcast(bcastIntent);
	                }
	                // Runs after the expanded broadcast, so status moves from EXPANDED to SAVING
	                // and then to SAVED or ERROR_SAVING, each with its own broadcast.
	                if (saveAfterExpand) {
	                	savePlaylist(pls, filename);
	                }
				} else {
	                updateStatus(PlaylistStatus.ERROR_EXPANDING);
    		        broadcastError(null, playlistId);
				}
			} else if (Radio230543_PlaylistManager.actionPrefix().concat(ACTION_SAVE).equals(action)) {
				// Saves whatever playlist is current; if none has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist curr = Radio230543_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				savePlaylist(curr, filename);
			} else if (Radio230543_PlaylistManager.actionPrefix().concat(ACTION_CANCEL).equals(action)) {
				// Cancellation was already handled in onStartCommand().
			}
		}
	}

   // action - this defines the handler to handle each type of request
    private static final String ACTION_LOAD = "action.LOAD";
    /**
     * Action suffixes are private; only createLoadIntent builds intents from them here, by
     * appending them to actionPrefix().
     */
    private static final String ACTION_EXPAND = "action.EXPAND";
    
	/**
	 * Broadcast suffixes are appended to actionPrefix() when sending, so receivers must register
	 * for the full prefixed name.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = 
			"broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = 
			"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			"broadcast.ERROR";

	private static final String ACTION_SAVE = 
			"action.SAVE";
	private static final String ACTION_CANCEL = 
			"action.CANCEL";
	
}
