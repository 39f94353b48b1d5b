/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a longer playlist from string-array
 * resources with Playlist.PlaylistBuilder, and SAVE writes the current playlist. Each step writes
 * a PlaylistStatus to a private SharedPreferences file, which other components read through
 * readStatus and the is* helpers, and reports its outcome with local broadcasts. The loaded or
 * expanded playlist is kept in a static field that getLoadedPlaylist and setLoadedPlaylist share
 * with the rest of the process. CANCEL is acted on in onStartCommand rather than from the work
 * queue.
 */
package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the Radio's current playlist in the background.
 */
public class Radio230673_PlaylistManager extends IntentService {

	// Actions
	public static String getActionPrefix() {
		// Every action string is this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
		// "action.CANCEL". onStartCommand and onHandleIntent build the same concatenations, so
		// changing the prefix changes all actions together.
		return "net.mivorio.dev260045.app790958.Radio230673.PlaylistManager.";
	}
	
	// Extras
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long. LOAD falls back to one day when the extra is absent, while buildLoadIntent
	 * puts 0, which loadPlaylist treats as no age limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * EXPAND reads this and the next three extras as string-array resource ids, defaulting to 0,
	 * and passes the four arrays to addTracks together.
	 */
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the name of the PlaylistStatus in effect when the broadcast is built.
	 */
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
    
    // Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app790958.Radio230673.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loadPlaylist returns null without a cancellation. EXTRA_STATUS tells receivers
	 * which outcome it was, such as NOT_FOUND or STALE.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790958.Radio230673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app790958.Radio230673.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app790958.Radio230673.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790958.Radio230673.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, which is why it
	 * is volatile. Nothing in this class resets it.
	 */
	private volatile boolean cancelled;

	/** Holds the playlist in memory. */ 
    private static Playlist currentPlaylist;

	/** Used to broadcast local messages between threads. */
	private LocalBroadcastManager broadcastManager = null;
    
	/** Loads and saves the playlist. */
	private volatile Playlist.PlaylistLoader loader;
	/** Expands the playlist in memory. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/** The service maintains this value in a SharedPreference so that dependent activities can check the state of the PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the service.
     */
	public Radio230673_PlaylistManager() {
		// Names the worker thread that IntentService creates to run onHandleIntent.
		super("Radio230673_PlaylistManager");
	}

	/**
	 * Call this to get PlaylistManager to load a playlist. The intent will be passed on to the PlaylistManager service.
	 * 
	 * @param context The Context.
	 * @param filename The name of the playlist file.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Radio230673_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist, so a load started through this
		// helper accepts a stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the current playlist passed from the PlaylistManager service.
	 * 
	 * @return The currently loaded playlist. May be null.
	 */
	static Playlist getLoadedPlaylist() {
		// Static, so the value outlives the service instance. It is null until a LOAD succeeds or
		// setLoadedPlaylist is called, and a successful EXPAND replaces it.
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the PlaylistManager is expanding the playlist.
	 * 
	 * @param contextWrapper The Context.
	 * 
	 * @return True if the PlaylistManager is expanding the playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the persisted status, so any component can call this without binding. The result
		// is the last status written, even after the service has stopped.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Returns true if the PlaylistManager is loading or expanding the playlist.
	 * 
	 * @param contextWrapper The Context.
	 * 
	 * @return True if the PlaylistManager is loading or expanding the playlist.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts here and in isSaving, so a caller waiting on either one also sees an
		// expand that is in progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager is saving or expanding the playlist.
	 * 
	 * @param contextWrapper The Context.
	 * 
	 * @return True if the PlaylistManager is saving or expanding the playlist.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}

	/**
	 * Getter.
	 * 
	 * @param contextWrapper The Context.
	 */ 
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN is returned when the key has never been written.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app790958.Radio230673.PlaylistManager", MODE_PRIVATE);
		if (null != settings && settings.contains("STATUS")) {
			// valueOf throws if the stored string is not a constant name. setStatus writes only
			// status.name(), so the two match while the enum constants keep their names.
			ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so onCreate must run before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public void onDestroy() {
		// The loader is flagged as cancelled only when the status is not SAVING, so a save in
		// progress is not asked to stop. The expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
    }
    
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
		// takes effect here without waiting behind queued work.
		if (null != intent && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel checks on the loader and the
			// expander.
			stopSelf();
		}
		
		// CANCEL is still queued like any other intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Setter
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// Write the SharedPreference value
		final SharedPreferences settings = getSharedPreferences("net.mivorio.dev260045.app790958.Radio230673.PlaylistManager", MODE_PRIVATE);
		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after it returns sees the
				// new value. It runs on the worker thread, where blocking does no harm.
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // The error broadcast for an empty name carries the empty filename. For a null
                // name, broadcastError leaves the filename extra out.
                if (null == filename || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                } else {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // Checked after loading. Any of the three cancel sources turns the result into
	                // CANCELLED_LOADING, and a playlist that did load is discarded.
	                if (cancelled || null != loader && loader.isCancelled() ||
	                		null != expander && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	                } else if (null != playlist) {
		              	if (null != playlist) {
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getLoadedPlaylist get the new playlist.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
			                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(loaded);
		              	}
	                } else {
	              		// The status extra carries whatever loadPlaylist set, for example
	              		// NOT_FOUND, STALE or ERROR_LOADING.
	              		final Intent notLoaded = new Intent();
	              		notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	              		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	              		notLoaded.putExtra(EXTRA_STATUS, status.name());
	              		notLoaded.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(notLoaded);
	                }
                }
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				// Works on a local copy, so a setLoadedPlaylist call during the expand does not
				// change which playlist is extended.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (null != playlist) {
					playlistId = playlist.id;
					final int extendedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int extendedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int extendedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename still reads the flag,
					// and a requested save then reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename)
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	    			// A cancel that arrived before building starts ends the request here, without
	    			// creating an expander.
	    			if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	    			} else if (null != playlist) {
		                final Resources res = getResources();
		                if (null != res) {
			    			// The builder keeps the id and title, and the lines after it copy
			    			// baseUrl, author, sourceType and version, so the expanded playlist
			    			// keeps the original's metadata.
			    			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			    			if (null != expander) {
			                	final String[] filenames = res.getStringArray(extendedFilesResId);
			                	final String[] titles = res.getStringArray(extendedTitlesResId);
			                	final String[] descriptions = res.getStringArray(extendedDescriptionsResId);
			                	final String[] trackTypesStrings = res.getStringArray(trackTypesResId);
			                	expander.baseUrl = playlist.baseUrl;
			                	expander.author = playlist.author;
			                	expander.sourceType = playlist.sourceType;
			                	expander.version = playlist.version;
			    				// The expander is held in a field while build runs, so CANCEL or
			    				// onDestroy can cancel it from another thread.
			    				newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypesStrings).build();
			    			}
		                }
	    			}
	    			// Checked after build returns, so a cancel during building discards the new
	    			// playlist.
	    			if (null != expander && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	} else if (null != newPlaylist) {
		            	setStatus(PlaylistStatus.EXPANDED);
	    				AudioService.onPlaylistExpanded(playlist);
	    				if (null != newPlaylist) {
	                		final Intent expanded = new Intent();
	                		expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		expanded.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = newPlaylist;
			                expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		                    broadcastManager.sendBroadcast(expanded);
	                	}
	    				// The save runs after the EXPANDED broadcast. Status then moves through
	    				// SAVING to SAVED or ERROR_SAVING, with a matching second broadcast.
	    				if (saveAfterExpanding) {
	    					savePlaylist(newPlaylist, filename);
	    				}
	    			} else { // Expanding went wrong
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	    		} else { // No playlist
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
	    	    }
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds when this intent is handled. A null
				// playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Saves the given Playlist.
	 * 
	 * @param playlist The Playlist to be saved.
	 * @param filename The name of the playlist file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null or empty input is reported as an error and nothing is written.
		if (null == playlist || null == filename || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field. Because the status is SAVING, onDestroy leaves
            // this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
            	try {
            		loader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		final Intent intent = new Intent();
            		intent.setAction(BROADCAST_PLAYLIST_SAVED);
            		intent.addCategory(Intent.CATEGORY_DEFAULT);
            		intent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(intent);
            	} catch (final IOException e) {
					e.printStackTrace();
            		// The error broadcast carries the filename but no playlist id.
            		setStatus(PlaylistStatus.ERROR_SAVING);
            		broadcastError(filename, null);
				}
            }        			
		}
	}

	/**
	 * Loads the Playlist from storage.
	 * 
	 * @param filename The name of the playlist file.
	 * @param maxAgeMillisecs The maximum accepted age of the stored playlist; 0 or less accepts any age.
	 * 
	 * @return The deserialized Playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist ret = null;
        // Each load creates a new loader, which replaces the field so CANCEL and onDestroy reach
        // the current one.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
        	try {
        		// The time is taken before reading, so the age is measured from the start of this
        		// request.
        		final long currentMillisecs = System.currentTimeMillis();
        		loader.load(this, filename);
        		// A cancelled or failed loader yields null. A failed one sets ERROR_LOADING.
        		if (loader.isCancelled() || loader.hasFailed()) {
        			if (loader.hasFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        			return ret;
        		}
        		final long ageMillisecs = currentMillisecs - loader.timestamp;
        		// Example with a one-day limit of 86,400,000 ms: a timestamp 90,000,000 ms old is
        		// larger than the limit and gives STALE. A timestamp in the future gives a
        		// negative age and is also stale. A limit of 0 or less skips this check.
        		if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            		setStatus(PlaylistStatus.STALE);
            		return ret;
        		}
				ret = loader.getPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		// AudioService is told about the load before onHandleIntent checks for
        		// cancellation and broadcasts.
        		AudioService.onPlaylistLoaded(ret);
        	} catch (final FileNotFoundException e) {
        		// FileNotFoundException is a subclass of IOException, so it must be caught first
        		// to get NOT_FOUND instead of ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (final IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return ret;
	}

	/**
	 * Sets the loaded Playlist.
	 * 
	 * @param playlist The Playlist.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		// Replaces the shared playlist directly. No broadcast is sent and the persisted status is
		// not changed.
		currentPlaylist = playlist;
	}

	/**
	 * Broadcasts an error message.
	 * 
	 * @param filename The filename.
	 * @param playlistId The current playlist Id.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status just before calling, so this carries the specific error or cancel
		// state.
		intent.putExtra(EXTRA_STATUS, status.name());
    	if (null != filename) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
