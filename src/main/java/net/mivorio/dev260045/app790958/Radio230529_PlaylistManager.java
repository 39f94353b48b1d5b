/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * step through a status that is held in a volatile field, written to shared preferences and sent
 * in local broadcasts. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. LOAD stores
 * its result in the static lastPlaylist, which setLastPlaylist can also fill, and EXPAND and SAVE
 * then read it. CANCEL is caught in onStartCommand on the main thread: it sets a flag, marks the
 * current loader and builder cancelled and stops the service, and the worker thread checks these
 * marks after loading or building. Static readers let other components query the stored status.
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

public class Radio230529_PlaylistManager extends IntentService {

    // This is the local broadcast manager - we use it to send broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and keeps its value after the service is
     * destroyed. It is replaced by a successful LOAD or EXPAND and by setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile; the field also holds the saving loader during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Kept in step with the preferences copy by setStatus; broadcastError sends its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // This is the create load intent used when sending a load request.
    static Intent createLoadIntent(final Context context, String filename) {

        // The same action string is matched in onHandleIntent, so the two must stay identical.
        final String ACTION_LOAD = "net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.action.LOAD";

        Intent intent =
                new Intent(ACTION_LOAD, null, context, Radio230529_PlaylistManager.class);

        // Add the filename inside an extra.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);

        // A maximum age of 0 turns off the age check.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    public static String getPrefix() {
        // The common prefix of the action and broadcast strings; the extra keys use a shorter
        // prefix without the class part.
        return "net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.";
    }

    public Radio230529_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio230529_PlaylistManager");

    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an IO error. A cancel
     * leaves the status at LOADING; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        // Stored in the field rather than a local so that a CANCEL arriving on the main thread can
        // mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
		        // Start loading, record the time when the load started, so we 
				// know the age of the tracks.
				long now = System.currentTimeMillis();
				
				loader.load(Radio230529_PlaylistManager.this, filename);
	
				// If loading the file was cancelled or failed we don't want
				// to continue.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
	
				// Check the age.
				long age = now - loader.timestamp;
				// A negative age, meaning a timestamp later than now, is treated as stale too;
				// maxAgeMillis of 0 or less skips the check entirely.
				if (maxAgeMillis > 0
						&& (age < 0 || age > maxAgeMillis)) {
	
					// Too old.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
	
				// Create the new playlist.
				playlist = loader.getPlaylist(Radio230529_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				
				// Send the loaded playlist to the audio service.
				AudioService.onPlaylistLoaded(playlist);
				
        	} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        } else 
        	playlist = null;
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false unless save returns without throwing, so a null playlist, a null or empty
        // filename and an IOException all end in ERROR_SAVING plus an ERROR broadcast.
        boolean success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		// While the status is SAVING, onDestroy leaves the loader running; a CANCEL in
    		// onStartCommand still marks it cancelled.
    		setStatus(PlaylistStatus.SAVING);
    		
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
            	return;
            }

			// Request saving the playlist.
			try {
				loader.save(Radio230529_PlaylistManager.this, filename);
			
				// Saved.
				success = true;
				setStatus(PlaylistStatus.SAVED);
				
				// Sent only after save returns, so receivers see a written file.
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
			    broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

    	if (!success) {
    		// Failed to save.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    	}
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
		// Every broadcast in this class goes through this manager, so none can be sent before
		// onCreate has run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
        // Cancel any loading that is still going on, unless we are saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time in the order they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            
            // Start loading the playlist.
            final String ACTION_LOAD = "net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.action.LOAD";
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");

                // Default: 1 day.
        		final long maxAgeMillis =
                        intent.getLongExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        		if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
	                final Playlist playlist =
	                        this.loadPlaylist(filename, maxAgeMillis);
	
	                // Checked before the null result, so a cancelled load reports
	                // CANCELLED_LOADING through ERROR rather than PLAYLIST_NOT_LOADED, even though
	                // loadPlaylist returned null.
	                if (this.cancelled 
	                		|| (loader != null && loader.isCancelled() 
	                		|| builder != null && builder.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	this.broadcastError(filename, null);
	                } else if (playlist == null) {
	                    // Loading failed, tell anyone who is interested.
	                    Intent intent2 = new Intent();
	                    intent2.setAction(
	                    		"net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status names the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
	    				intent2.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
	    				intent2.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
	                    
	                    this.broadcastManager.sendBroadcast(intent2);
	                } else {
		                // Send a broadcast with the results of the load.
		                if (playlist != null) {
		                    Intent intent2 = new Intent();
		                    intent2.setAction(
		                    		"net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Set before the broadcast, which carries only the id, so receivers
		                    // can fetch the playlist through getLastPlaylist.
		                    lastPlaylist = playlist;
		                    intent2.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
		                    intent2.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                    
		                    this.broadcastManager.sendBroadcast(intent2);
		                }
	                }
	            }
            } else if (
            		"net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.action.EXPAND"
            		.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

            	// Expand the last loaded playlist.
            	final Playlist p = lastPlaylist;
            	if (p != null) {
					String id = p.id;

					// The four resource IDs default to 0; Resources.getStringArray throws
					// Resources.NotFoundException for an ID it can't resolve, and nothing here
					// catches it, so callers must supply all four.
					int filesResId = intent
							.getIntExtra(
									"net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which passes the empty-string test; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(filename)
						&& intent.getBooleanExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            		Playlist ep;
            		// A CANCEL already received ends the request before any resources are read.
            		if (cancelled) {
            			// Cancel before we even started.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, p.id);
						return;
            		} else if (p == null)
            			ep = null;
            		else {
                		// Load the resources to build the expanded playlist.
                    	// We'll start off copying any data necessary to build 
                    	// the expanded playlist from the master playlist.
                    	final Resources res = this.getResources();
                    	if (res == null)
                    		ep = null;
                    	else {
	            			// Stored in the field so that onStartCommand can call cancel on it
	            			// while addTracks runs.
	            			this.builder = new Playlist.PlaylistBuilder(p.id, p.title);
	            			if (this.builder != null) {
		            			final String[] files = 
		            					res.getStringArray(
		            							filesResId);
		            			final String[] titles = 
		            					res.getStringArray(
		            							titlesResId);
		            			final String[] descriptions = 
		            					res.getStringArray(
		            							descriptionsResId);
		            			final String[] types = 
		            					res.getStringArray(
		            							trackTypesResId);
		            			
		            			// Copy the shared data from the
		            			// original playlist.
		            			builder.artist = p.artist;
		            			builder.album = p.album;
		            			builder.genre = p.genre;
		        				builder.artwork = p.artwork;
		            			
		            			// Expand.
		            			ep = builder
		            				.addTracks(
		            						files, 
		            						titles, 
		            						descriptions, 
		            						types)
		            				.build();
	            			} else 
	            				ep = null;
                    	}
            		}
            		
    				// Check if we were cancelled.
    				if (builder != null && builder.isCancelled()) {
						// Checked ahead of the null test, so a cancelled build reports
						// CANCELLED_EXPANDING even when ep is null.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
    				} else if (ep == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
    				} else {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the audio service about the playlist.
						AudioService.onPlaylistExpanded(p);
						
						// Broadcast locally that we have successfully
						// expanded the playlist.
	                    Intent intent2 = new Intent();
	                    intent2.setAction(
	                    		"net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Later EXPAND or SAVE requests work on the expanded playlist from now on.
	                    lastPlaylist = ep;
	                    intent2.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", ep.id);
	                    this.broadcastManager.sendBroadcast(intent2);
	                    
	                    // The save runs after the EXPANDED broadcast, so a failed save shows up as
	                    // a separate ERROR broadcast and status ERROR_SAVING.
	                    if (saveAfterExpanding) 
	                    	// Save the file.
	                    	savePlaylist(ep, filename);
    				}
            	} else {
            		// No playlist available. 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// Neither a filename nor an id is known here, so the ERROR broadcast carries
            		// only the status.
            		this.broadcastError(null, null);
            	}
            } else if ("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

            	// Saves whatever lastPlaylist holds; a null playlist or filename ends in
            	// ERROR_SAVING.
            	savePlaylist(lastPlaylist, 
            		intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand.
            	;
            }
        }
    }
    
    private void setStatus(PlaylistStatus s) {
		// The field is set before the preferences write, so a broadcastError right after sees the
		// new value.
		status = s;
		SharedPreferences prefs = 
			getSharedPreferences("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager", 0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit writes synchronously on the worker thread, so readStatus in another
				// component sees the new value as soon as this returns; mode 0 is MODE_PRIVATE.
				editor.commit();
			}
		}
    }
    
    static Playlist getLastPlaylist() { return lastPlaylist; }
    static void setLastPlaylist(Playlist p) { lastPlaylist = p; }
    
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			wrapper.getSharedPreferences("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager", 0);

		// valueOf needs the stored string to be a PlaylistStatus constant name, which setStatus
		// guarantees by writing s.name().
		if (prefs != null && prefs.contains("STATUS")) {
			s = 
				PlaylistStatus.valueOf(
						prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
		}
		
		// Returns UNKNOWN when nothing has been stored yet.
		return s;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
    	// Reads the stored copy, which outlives the service, so it reports the last status written
    	// even after the service has stopped.
    	return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus s = readStatus(wrapper);
    	// True during both a SAVE request and an expansion, since each sets its status at the
    	// start.
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus s = readStatus(wrapper);
    	// LOADING is set when a load request is first handled, before the filename is checked.
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, before it is queued, which is what lets
    	// a CANCEL interrupt work already running on the worker thread.
    	if (intent != null) {
    		String action = intent.getAction();
			if ("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
                // Cancel the loading.
                if (loader != null) {
                    // The loader state is set directly; loadPlaylist and onHandleIntent notice it
                    // through isCancelled once load returns.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                // Cancel building, if necessary.
                if (builder != null) {
                	builder.cancel();
                }
                
                // Stop immediately.
                stopSelf();
			}
    	}

		// A CANCEL is still handed to super, so it is queued like any other action and reaches the
		// empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast with the status.
        Intent intent = new Intent();
        intent.setAction(
        		"net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it stands, so every caller sets the status first; the filename
        // and id are added only when non-null.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)         	
        	intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        	
        broadcastManager.sendBroadcast(intent);
    }
}
