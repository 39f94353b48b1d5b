/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step records a status both in a volatile field and in
 * private shared preferences, so the static helpers can answer "is it loading or saving" without a
 * bound service. LOAD reads a file through Playlist.PlaylistLoader, rejects it when too old, and
 * publishes it in the static currentPlaylist. EXPAND builds a new playlist from that current one
 * plus four string-array resources and may then save it; SAVE writes currentPlaylist. CANCEL is
 * caught in onStartCommand on the main thread, which marks the running loader and builder
 * cancelled; the worker checks those marks after its work returns.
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
public class Radio230522_PlaylistManager extends IntentService
{
/**
 * Also names the IntentService worker thread through the constructor.
 */
private static final String		TAG								= "Radio230522_PlaylistManager";

/**
 * Action strings dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
 * instead.
 */
public static final String		ACTION_LOAD						= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.action.LOAD";
public static final String		ACTION_EXPAND					= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.action.EXPAND";
public static final String		ACTION_SAVE						= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.action.SAVE";
public static final String		ACTION_CANCEL					= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.action.CANCEL";

/**
 * Sent only through LocalBroadcastManager, so only receivers in this process see them.
 */
public static final String		BROADCAST_PLAYLIST_LOADED		= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_LOADED";
public static final String		BROADCAST_PLAYLIST_NOT_LOADED	= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
public static final String		BROADCAST_PLAYLIST_EXPANDED		= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
public static final String		BROADCAST_PLAYLIST_SAVED		= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_SAVED";
public static final String		BROADCAST_ERROR					= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.ERROR";

/**
 * Extra keys use a shorter prefix than the action and broadcast names, so getPrefix does not match
 * them.
 */
public static final String		EXTRA_PLAYLIST_ID				= "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
public static final String		EXTRA_FILENAME					= "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
public static final String		EXTRA_MAX_AGE_MILLISECS			= "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
public static final String		EXTRA_FILES_RES_ID				= "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
public static final String		EXTRA_TITLES_RES_ID				= "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
public static final String		EXTRA_DESCRIPTIONS_RES_ID		= "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String		EXTRA_TRACK_TYPES_RES_ID		= "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
public static final String		EXTRA_SAVE_AFTER_EXPANDING		= "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String		EXTRA_STATUS					= "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";

/**
 * Preferences file holding the status; setStatus and readStatus must use the same name to see each
 * other's value.
 */
private static final String		PREF_NAME						= "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager";
/**
 * Key under which setStatus stores the enum name() that readStatus turns back with valueOf.
 */
private final static String		STATUS							= "STATUS";					// NOT TO
// BE
// TRANSLATED

private volatile PlaylistStatus	status							= PlaylistStatus.UNKNOWN;
/**
 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes the
 * write visible there. Nothing in this class resets it, so it stays true for this service
 * instance.
 */
private volatile boolean		cancelled;
/**
 * Holds the most recent loader, replaced by each load and each save; onStartCommand and onDestroy
 * cancel it by writing its state field directly.
 */
private volatile Playlist.PlaylistLoader	fileLoader			= null;
private volatile Playlist.PlaylistBuilder	expander			= null;
/**
 * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
 * setCurrentPlaylist.
 */
private static Playlist			currentPlaylist					= null;

private LocalBroadcastManager broadcastManager;

/**
 * Creates the service; the name is used for its worker thread.
 */
public Radio230522_PlaylistManager()
{
	super(Radio230522_PlaylistManager.TAG);
}

/**
 * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when the
 * limit is above 0.
 */
static Intent createLoadIntent(Context context, String filename)
{
	Intent intent = new Intent(Radio230522_PlaylistManager.ACTION_LOAD, null, context,
	        Radio230522_PlaylistManager.class);
	intent.putExtra(Radio230522_PlaylistManager.EXTRA_FILENAME, filename);
	intent.putExtra(Radio230522_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
}

/**
 * Matches the start of the action, broadcast and preference names, but not the extra keys.
 */
public static String getPrefix()
{
	return "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.";
}

/**
 * Returns null when stale, not found, on an I/O error, or when the loader ends cancelled or
 * failed. A failure sets ERROR_LOADING; a cancel leaves the status LOADING for onHandleIntent.
 */
private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
{
	Playlist playlist = null;
	fileLoader = new Playlist.PlaylistLoader();
	if (fileLoader == null)
	{
		return null;
	}
	PlaylistStatus failure = null;
	try
	{
		// Taken before loading, so the time spent reading does not count towards the playlist's
		// age.
		long now = System.currentTimeMillis();
		fileLoader.load(this, filename);
		// A loader that ends cancelled without failing sets no failure, so the status stays
		// LOADING and null is returned.
		if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
		{
			// With the 24-hour default of 86,400,000 ms, a file stamped 25 hours ago gives elapsed
			// 90,000,000, which is over the limit and yields STALE; a stamp in the future gives a
			// negative elapsed and is also STALE.
			long elapsed = now - fileLoader.timestamp;
			// A saved playlist older than the maximum age is not used
			if (maxAgeMilliseconds > 0)
			{
				if (elapsed < 0 || elapsed > maxAgeMilliseconds)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = fileLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in currentPlaylist
			// and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		}
		else if (fileLoader.hasFailed())
		{
			failure = PlaylistStatus.ERROR_LOADING;
		}
	}
	catch (FileNotFoundException e)
	{
		failure = PlaylistStatus.NOT_FOUND;
	}
	catch (IOException e)
	{
		e.printStackTrace();
		failure = PlaylistStatus.ERROR_LOADING;
	}
	// The failure status is written once after the try, so a FileNotFoundException reports
	// NOT_FOUND rather than the broader ERROR_LOADING.
	if (failure != null)
	{
		setStatus(failure);
	}
	return playlist;
}

/**
 * Reads only the preferences, so it works from any component whether or not the service runs; an
 * absent key yields UNKNOWN.
 */
static PlaylistStatus readStatus(ContextWrapper context)
{
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences sharedPrefs = context.getSharedPreferences(Radio230522_PlaylistManager.PREF_NAME, MODE_PRIVATE);
	if (sharedPrefs != null && sharedPrefs.contains(Radio230522_PlaylistManager.STATUS))
	{
		status = PlaylistStatus.valueOf(sharedPrefs.getString(Radio230522_PlaylistManager.STATUS,
		        PlaylistStatus.UNKNOWN.name()));
	}
	return status;
}

/**
 * The status extra comes from the current status field, so callers set the status first; filename
 * and id are added only when non-null.
 */
private void broadcastError(String filename, String currentPlaylistId)
{
	Intent intent = new Intent();
	intent.setAction(Radio230522_PlaylistManager.BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(Radio230522_PlaylistManager.EXTRA_STATUS, status.name());
	if (filename != null)
	{
		intent.putExtra(Radio230522_PlaylistManager.EXTRA_FILENAME, filename);
	}
	if (currentPlaylistId != null)
	{
		intent.putExtra(Radio230522_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylistId);
	}
	broadcastManager.sendBroadcast(intent);
}

static void setCurrentPlaylist(Playlist playlist)
{
	Radio230522_PlaylistManager.currentPlaylist = playlist;
}

/**
 * A null playlist or a null or empty filename falls straight to ERROR_SAVING plus an error
 * broadcast, as does an IOException from the save. The success path returns early so it never
 * reaches that error code.
 */
private void savePlaylist(Playlist playlist, String filename)
{
	if (playlist != null && filename != null && !"".equals(filename)) //$NON-NLS-1$
	{
		setStatus(PlaylistStatus.SAVING);
		// Replaces fileLoader with one wrapping this playlist; onDestroy leaves it alone while the
		// status is SAVING.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null)
		{
			return;
		}
		try
		{
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(Radio230522_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Radio230522_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
}

/**
 * Uses commit, which writes synchronously, so a readStatus call right after this returns sees the
 * new value.
 */
private void setStatus(PlaylistStatus status)
{
	this.status = status;
	SharedPreferences sharedPrefs = getSharedPreferences(Radio230522_PlaylistManager.PREF_NAME, MODE_PRIVATE);
	if (sharedPrefs != null)
	{
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor != null)
		{
			editor.putString(Radio230522_PlaylistManager.STATUS, status.name());
			editor.commit();
		}
	}
}

static Playlist getCurrentPlaylist()
{
	return currentPlaylist;
}

static boolean isExpanding(ContextWrapper context)
{
	return readStatus(context) == PlaylistStatus.EXPANDING;
}

/**
 * EXPANDING counts as loading because an expand builds a new playlist.
 */
static boolean isLoading(ContextWrapper context)
{
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

/**
 * EXPANDING also counts as saving because an expand may end with a save.
 */
static boolean isSaving(ContextWrapper context)
{
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

@Override
public void onCreate()
{
	super.onCreate();
	// Created before any intent reaches onHandleIntent, which every broadcast here depends on.
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy()
{
	// A loader that is saving is not cancelled, so a save under way can finish; a running builder
	// is cancelled in every case.
	if (status != PlaylistStatus.SAVING)
	{
		if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
		{
			fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
	}
	if (expander != null && (expander.isPending() || expander.isRunning()))
	{
		expander.cancel();
	}
	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent)
{
	// IntentService delivers queued intents here one at a time on its worker thread.
	if (intent != null)
	{
		final String action = intent.getAction();
		if (Radio230522_PlaylistManager.ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Radio230522_PlaylistManager.EXTRA_FILENAME);
			// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent
			// always sends 0.
			long maxAge = intent.getLongExtra(Radio230522_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
			        24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) //$NON-NLS-1$
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newPlaylist = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING through BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED.
			if (cancelled || (fileLoader != null && fileLoader.isCancelled())
			        || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (newPlaylist == null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio230522_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(Radio230522_PlaylistManager.EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(Radio230522_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (newPlaylist != null)
			{
				if (newPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio230522_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so a receiver calling getCurrentPlaylist already
					// gets the new playlist.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(Radio230522_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Radio230522_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
		}
		else if (Radio230522_PlaylistManager.ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// A local copy of the static field keeps the source stable if another thread calls
			// setCurrentPlaylist meanwhile.
			Playlist fromPlaylist = currentPlaylist;
			String toPlaylistId = null;
			if (fromPlaylist != null)
			{
				toPlaylistId = fromPlaylist.id;
				int fileResId = intent.getIntExtra(Radio230522_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titleResId = intent.getIntExtra(Radio230522_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(Radio230522_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typeResId = intent.getIntExtra(Radio230522_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Radio230522_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean save = "".equals(filename) ? false : intent.getBooleanExtra(Radio230522_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
					return;
				}
				else if (fromPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The builder takes the source id and title; the other metadata fields are
						// copied from the source below.
						expander = new Playlist.PlaylistBuilder(fromPlaylist.id, fromPlaylist.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(fileResId);
							String[] titles = resources.getStringArray(titleResId);
							String[] descriptions = resources.getStringArray(descResId);
							String[] trackTypes = resources.getStringArray(typeResId);
							expander.subtitle = fromPlaylist.subtitle;
							expander.description = fromPlaylist.description;
							expander.author = fromPlaylist.author;
							expander.artwork = fromPlaylist.artwork;
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
							        .build();
						}
					}
				}
				// onStartCommand may cancel the builder while addTracks or build runs, so this
				// check follows the build.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toPlaylistId);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, not the expanded one.
					AudioService.onPlaylistExpanded(fromPlaylist);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio230522_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(Radio230522_PlaylistManager.EXTRA_PLAYLIST_ID,
						        expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED before
					// PLAYLIST_SAVED or the save error.
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, toPlaylistId);
				}
			}
			else
			{
				// With no current playlist the error broadcast carries neither filename nor
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (Radio230522_PlaylistManager.ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(Radio230522_PlaylistManager.EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (Radio230522_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand
		}
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	if (intent != null)
	{
		final String action = intent.getAction();
		// Handled here on the main thread because the worker would reach this intent only after
		// the current one finishes; super still queues it, and onHandleIntent then ignores it.
		if (Radio230522_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if (fileLoader != null)
			{
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation of any
			// pending or running work.
			stopSelf();
		}
	}
	return super.onStartCommand(intent, flags, startId);
}
}
