/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome through local broadcasts. Callers send intents with LOAD, EXPAND, SAVE or
 * CANCEL actions. onStartCommand intercepts CANCEL on the main thread and sets flags that the
 * worker checks after loading or expanding. A static field holds the playlist from the last
 * successful load or expansion, so EXPAND and SAVE work on whatever an earlier LOAD or
 * setCurrentPlaylist left there. Each status change goes to a field and also to SharedPreferences,
 * so other components can query the state through readStatus without binding.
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

/**
 * As an IntentService it handles queued intents one at a time, in order, on a single worker
 * thread, so a LOAD followed by an EXPAND runs strictly in sequence.
 */
public class Radio230606_PlaylistManager
		extends IntentService
{
	
	/********************/
	/*    properties    */
	/********************/
	
	private static Playlist currentPlaylist = null;
	
	/**
	 * Broadcasts stay inside the app process and need this manager, which onCreate sets up before
	 * any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by loading and saving: savePlaylist replaces it with a save loader, so the SAVING
	 * check in onDestroy is what protects a save in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
	 * service instance reports cancellation.
	 */
	private volatile boolean cancelled;

	
	/*********************/
	/*    Constructor    */
	/*********************/
	
	public Radio230606_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Radio230606_PlaylistManager");
	}


	/************************/
	/*    static helpers    */
	/************************/

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.action.LOAD", null, context, Radio230606_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
		// only when maxAgeMillisecs > 0.
		intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	
	/**********************/
	/*    Setup/teardown  */
	/**********************/
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish, while an active load is marked cancelled; the expander
		// is cancelled in both cases.
		if (status == PlaylistStatus.SAVING)
		{
			// don't cancel saving!
		}
		else if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	/*********************/
	/*    Intent Stuff   */
	/*********************/

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		
		//---------------------------------------------
		if ("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.action.LOAD".equals(action)) 
		{
			/*  extract the posed arguments  */
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
			// The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the extra
			// is absent; createLoadIntent always supplies 0.
			final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

			Playlist playlist = null;
			// A null or empty filename never reaches the loader and is reported straight away as
			// ERROR_LOADING.
			if (filename != null && !"".equals(filename))
			{
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after the load returns because a CANCEL can arrive from the main thread
			// while loading runs; any of the three flags discards even a successfully loaded
			// playlist.
			if (cancelled
				|| (playlistLoader != null && playlistLoader.isCancelled()) 
				|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					final Intent bc = new Intent();
					bc.setAction("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only on success, so a failed load keeps the
					// previous one available for EXPAND and SAVE.
					currentPlaylist = playlist;
					bc.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
					bc.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(bc);
				}
			}
			else	/* 	message broadcast playlist NOT loaded  */
			{
				final Intent bc = new Intent();
				bc.setAction("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bc.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason set by loadPlaylist (STALE, NOT_FOUND or
				// ERROR_LOADING).
				bc.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
				bc.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bc);
			}
		} 
		
		//---------------------------------------------
		else if ("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.action.EXPAND".equals(action)) 
		{
			/*  extract the posed arguments  */
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot of the static field, so EXPAND needs an earlier successful LOAD or
			// a setCurrentPlaylist call.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String saveAsFilename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
			// A missing FILENAME extra is null, not "", so the flag is still read; savePlaylist
			// then rejects the null name and broadcasts ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(saveAsFilename)
												? intent.getBooleanExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
												: false;

			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			else if (playlistToExpand != null) 
			{
				final Resources resources = this.getResources();
				if (resources != null) 
				{
					// The builder takes the id and title of the current playlist, and the next
					// lines copy its other metadata, so the expanded playlist keeps the same id.
					playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
					if (playlistExpander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.info = playlistToExpand.info;
						playlistExpander.creator = playlistToExpand.creator;
						playlistExpander.image = playlistToExpand.image;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			/*  should the expansion have been cancelled  */
			if (playlistExpander != null && playlistExpander.isCancelled())		 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			if (expandedPlaylist != null)	/*  if the playlist was expanded  */
			{
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the playlist as it was before expansion, while currentPlaylist is
				// switched to the expanded one just below.
				AudioService.onPlaylistExpanded(playlistToExpand);
				
				/*  broadcast playlist expanded  */
				if (expandedPlaylist != null)
				{
					final Intent bc = new Intent();
					bc.setAction("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					bc.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(bc);
				}
				
				/*  should the playlist be saved off to disk?  */
				if (saveAfterExpanding)
				{
					// Runs after the EXPANDED broadcast, so listeners see EXPANDED first and then
					// PLAYLIST_SAVED or ERROR.
					savePlaylist(expandedPlaylist, saveAsFilename);
				}
			}
			else	/*  the playlist wasn't expanded  */
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			}
		}
		
		//---------------------------------------------
		else if ("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded yet, or the filename is missing, savePlaylist ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME"));
		}
		
		//---------------------------------------------
		else if ("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.action.CANCEL".equals(action))
		{
			// handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//--- cancel requested?  ---
		if (intent != null
			&& "net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// reaches the work in progress at once instead of waiting behind it; the queued CANCEL
			// then does nothing in onHandleIntent.
			this.cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The superclass queues the intent for the worker thread, including CANCEL intents.
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**********************/
	/*    static stuff    */
	/**********************/
	
	public static String getActionPrefix()
	{
		// Matches the start of every action and broadcast string used here, but not the extra
		// keys, which begin "net.mivorio.dev260045.app790958.PlaylistManager.extra.".
		return "net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.";
	}

	/**
	 * Static, so any component in the process can read it; null until a load succeeds or
	 * setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		// Reads the persisted status rather than the instance field, so it works from other
		// components and after this service is destroyed.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus statusReturned = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			statusReturned = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusReturned;
	}

	/*********************************/
	/*    loading (internal stuff)   */
	/*********************************/
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		// Returns null in every failure case. The status is left as LOADING when the loader
		// reports cancelled after open; otherwise it becomes STALE, NOT_FOUND or
		// ERROR_LOADING.
		Playlist playlistReturned = null;
		// A new loader is used for every load, and the field always points to the current one, so
		// cancellation reaches it.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			PlaylistStatus statusToSet = null;
			try 
			{
				// The time is taken before load runs, so how long the load takes does not count
				// toward the file's age.
				final long startCheckTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlistReturned;
				}
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before start, the
				// age is above the limit, so the status becomes STALE; a timestamp in the future
				// gives a negative age and is also STALE.
				final long ageMillisecs = startCheckTime - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) // file too old?
				{
					setStatus(PlaylistStatus.STALE);
					return playlistReturned;
				}
				playlistReturned = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is notified only for a fresh playlist; stale or failed loads
				// skip this step.
				AudioService.onPlaylistLoaded(playlistReturned);
				return playlistReturned;
			} 
			catch (FileNotFoundException ioe) 
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				statusToSet = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				statusToSet = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(statusToSet);
		}
		return playlistReturned;
	}

	
	/***************************************************/
	/*    saving and broadcasting (internal stuff)     */
	/***************************************************/

	private void broadcastError(final String filename,
								final String playlistIdExpanding)
	{
		final Intent bc = new Intent();
		bc.setAction("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status gives the reason, so each caller sets the status before calling this.
		bc.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			bc.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistIdExpanding != null)
		{
			bc.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlistIdExpanding);
		}
		broadcastManager.sendBroadcast(bc);
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the shared field, together with status SAVING, keeps
			// onDestroy from cancelling it.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) 
			{
				return;
			}
			try 
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				/*  send a broadcast to confirm the playlist saving  */
				final Intent bc = new Intent();
				bc.setAction("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bc.addCategory(Intent.CATEGORY_DEFAULT);
				bc.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bc);
				return;
			} 
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
			}
		}
		// Reached both for invalid arguments and after an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);	// not saved - broadcast error
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// Uses the same preferences file and "STATUS" key as readStatus; commit writes
		// synchronously, so the new value is visible once this method returns.
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		// Lets other components seed the playlist used by EXPAND and SAVE without a LOAD.
		currentPlaylist = playlist;
	}

}
