/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread. Each request's action picks the step. Progress goes both into the status field and into
 * a private SharedPreferences entry, so other components can poll it through the static checks.
 * Results and failures go out as local broadcasts. The static shared playlist links the steps: a
 * load or expansion stores its result there, and expand and save read from it, so a load or
 * setSharedPlaylist must come first. A cancel request sets flags on the main thread, and the
 * worker checks them after each step.
 */
package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio230578_PlaylistManager extends IntentService {

// ------------------------------------------------------
	// Constants
	// ------------------------------------------------------

	// Prefix of this service's actions and broadcasts
	private static final String PREFIX = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.";
	/*
	 * Actions handled by this service
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.action.CANCEL";
	/*
	 * SharedPreferences file and key holding the current status
	 */
	private static final String PREFERENCES = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/*
	 * Inputs - Intent extras
	 */
	// Name of the file to load and parse into a playlist
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
	// Max age of the file in milliseconds. Zero or less accepts a file of any age.
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Resource IDs for arrays containing audio files, titles, descriptions and track types
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Whether the expanded playlist should be saved afterwards
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/*
	 * Outputs - Broadcast Intents and Intent extras
	 */
	 // Playlist was loaded successfully
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_LOADED";
	 // Playlist was expanded successfully
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	 // Playlist was saved successfully
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Playlist was not loaded for some reason
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Error occurred
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.ERROR";
	// Extras - status and filename strings are included in the broadcast
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
	// ID of the playlist concerned
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";

// ------------------------------------------------------
	// Members
	// ------------------------------------------------------
 	private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
 	/**
 	 * Set to true by a cancel request on the main thread and read on the worker thread; volatile
 	 * makes the write visible across the two.
 	 */
 	private volatile  boolean cancelled;
 	/**
 	 * Replaced by each load and save, so onStartCommand and onDestroy mark whichever loader is
 	 * current as cancelled.
 	 */
 	private volatile  Playlist.PlaylistLoader playlistLoader;
 	/**
 	 * Created anew for each expansion; a cancel request calls cancel() on it and the worker checks
 	 * isCancelled() afterwards.
 	 */
 	private volatile Playlist.PlaylistBuilder playlistExpander;
	// Last playlist loaded or expanded, kept in memory for other components.
	private static Playlist sharedPlaylist;

	// Sends the result broadcasts of this service.
	private android.support.v4.content.LocalBroadcastManager broadcaster;
 // ------------------------------------------------------
	// <init>
	// ------------------------------------------------------
	public Radio230578_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super(Radio230578_PlaylistManager.class.getSimpleName());
	}

	/*
	 * Factory methods
	 */
	static Intent createLoadIntent(Context callingContext, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, callingContext,
				Radio230578_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means any file age is accepted; without this extra, onHandleIntent falls back to a
		// one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	// ------------------------------------------------------

	// ------------------------------------------------------
	// Methods
	// ------------------------------------------------------

	/* 
	 * Prefix shared by the actions and broadcasts of this service.
	 */
	public static String getPrefix(){
		return PREFIX; 
	}

	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		// The field is overwritten before loading, so a cancel arriving during load() reaches this
		// loader.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistLoader != null){
	         try {
				// Taking the time before load() keeps the time spent reading out of the computed
				// age.
				long scanTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed loader leaves result null; only a cancel keeps LOADING.
				// onHandleIntent then reports a cancellation or a not-loaded result.
				if  (!playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
					
					// For example, with a one-day limit of 86,400,000 ms, a file stamped 1,000 ms
					// before scanTime has age 1,000 and is FRESH; a stamp later than scanTime
					// gives a negative age and is STALE.
					final long age = scanTime - playlistLoader.timestamp;
					if ((maxAgeMillis <= 0) || (age >= 0  && age <= maxAgeMillis )){
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a playlist that passed the age check.
						AudioService.onPlaylistLoaded(result);
					}
					else{
						setStatus(PlaylistStatus.STALE);
						return null;	
					}
				}
				else if (playlistLoader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		 return result;
	}
	
	private void savePlaylist(Playlist playlistIn, String filename) {
		 boolean success = false;
		 IOException ex = null;
		// A null playlist or a null or empty filename skips the save, leaves success false and
		// ends in ERROR_SAVING with an error broadcast.
		if (playlistIn != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
	        // The loader wraps the playlist to write it; storing it in the field lets cancel
	        // requests see it, though onDestroy leaves it alone while the status is SAVING.
	        playlistLoader = new Playlist.PlaylistLoader(playlistIn);
	        if (playlistLoader != null) {
		         try {
					 playlistLoader.save(this, filename);
					 success = true;
				 } catch (IOException e) {
					 ex = e;
				 }
	        }
		}

	    // success is true only when save() returned without throwing.
	    if (success) {
	    	setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			 broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			 broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
	    } else{
	    	if (ex !=null)
	    		ex.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(filename, null);
	    }
	}

	/*
	 * Write the current state and any errors to SharedPreferences so other
	 * classes can find out what's happening.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		// Mode 0 is MODE_PRIVATE. The field is set first because broadcastError reads it, and
		// commit() writes synchronously, so getStatus sees the new value once this returns.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, 0);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads only SharedPreferences, so it works from any component without a running service; with
	 * no stored key it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		final String key = KEY_STATUS;
		if (prefs != null && prefs.contains(key))
			 result = PlaylistStatus.valueOf(prefs.getString(key,PlaylistStatus.UNKNOWN.name())) ;
		return result;
	}
	
	/*
	 * Broadcast an error that occurred during a previous operation.
	 */
	private void broadcastError(String filename, String playlistId){
		 Intent broadcast = new Intent();
		 broadcast.setAction(BROADCAST_ERROR);
		 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		 // The status comes from the field, so every caller sets the failure status before calling
		 // this.
		 broadcast.putExtra(EXTRA_STATUS, status.name());
		 if (filename != null){
			 broadcast.putExtra(EXTRA_FILENAME, filename);
		 }
		 if (playlistId != null){
			 broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 }
		 broadcaster.sendBroadcast(broadcast);		
	}
	
	// ------------------------------------------------------
	// Service overrides
	// ------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Receivers must register with LocalBroadcastManager in the same process to get these
		// broadcasts.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, except during a save, so
		// a write in progress is not flagged as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (this.playlistLoader.isPending() || playlistLoader.isRunning())) {
			// cancel any in-progress load or save
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())){
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * A cancel request stops this service even if it has more than one item
	 * in its queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier request; the cancel intent itself later reaches
		// onHandleIntent, which ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
			this.cancelled = true;
			if (this.playlistLoader != null){
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}



	/*
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before anything else, so isLoadingOrExpanding reports true for
				// the whole load, including the empty-filename failure until the next setStatus.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel flag on the service, loader or expander wins even if a playlist was
					// returned, giving CANCELLED_LOADING.
					if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
				 }
				 else if (playlist != null){
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is stored before the broadcast, so a receiver
							// calling getSharedPlaylist gets this playlist.
							Radio230578_PlaylistManager.sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
				 }
				 else{
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				 }
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			Playlist expandedPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on the shared playlist; with none it fails with ERROR_EXPANDING and
			// an error broadcast carrying neither filename nor id.
			final Playlist basePlaylist = getSharedPlaylist();
			if (basePlaylist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else{
				final String playlistId = basePlaylist.id; 
				// Resource ids of the arrays to expand the playlist from
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A prior cancel stops the expansion before any resources are read.
				if (this.cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null){
					final Resources resources = getResources();
					if (resources != null) {
						// The builder takes the base playlist's id and title, and the lines below
						// copy name, type, description and author before the resource tracks are
						// added.
						playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (playlistExpander != null) {
							// Read the arrays from resources
							final String[] fileArray = resources.getStringArray(filesId);
							final String[] titleArray = resources.getStringArray(titlesId);
							final String[] descriptionArray = resources.getStringArray(descriptionsId);
							final String[] trackTypeArray = resources.getStringArray(trackTypesId);
							playlistExpander.name = basePlaylist.name;
							playlistExpander.type = basePlaylist.type;
							playlistExpander.description = basePlaylist.description;
							playlistExpander.author = basePlaylist.author;
							expandedPlaylist = playlistExpander.
									 addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
						}
					}	
				}
				// A cancel that reached the builder during addTracks or build takes priority over
				// any result.
				if (playlistExpander != null && playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else{
					if (expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// as in the load branch.
							Radio230578_PlaylistManager.sharedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (save){
							// Saving happens after the EXPANDED broadcast, so the status then
							// moves on to SAVING and SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
		} 
		else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored even for invalid input; savePlaylist then replaces it with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// A null shared playlist leads to ERROR_SAVING in savePlaylist.
			final Playlist playlist = getSharedPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	}

	/*
	 * Sets the shared playlist
	 */
	static void setSharedPlaylist(Playlist playlist) {
		// Lets other code supply the playlist that expand and save work on without loading it
		// here.
		Radio230578_PlaylistManager.sharedPlaylist = playlist;
	}
	
	/*
	 * Returns the shared playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/*
	 * Status checks based on the stored status
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read the stored status, so they report the last step recorded even when no
		// request is being handled.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		 return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
