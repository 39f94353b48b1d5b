/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * action intents, and reports each outcome through local broadcasts. Every status change goes both
 * into the volatile field and into private shared preferences, so the static isExpanding-style
 * checks can read progress from any context without an instance. The playlist from the last
 * successful load or expand is kept in a static field, and the expand and save actions operate on
 * it. Cancellation is handled in onStartCommand: it sets a flag and marks the active loader or
 * builder cancelled, and the worker checks these after each stage.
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

public class Radio230708_PlaylistManager extends IntentService
{
	/**
	 * Shared by the action and broadcast names below; the extras and the preference file use their
	 * own strings.
	 */
	public static final String ACTION_PREFIX = "net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PREF_FILENAME = "net.mivorio.dev260045.app790958.Radio230708.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives a single service instance. Load and expand success store into it,
	 * expand and save read from it, and setCurrentPlaylist lets other code replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError also copies it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save so that onStartCommand and onDestroy can reach the loader
	 * currently in use and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand; the load and expand branches read it after or
	 * before their work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Radio230708_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio230708_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, which only applies when the
	 * value is above 0. An intent lacking the extra instead gets the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio230708_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load. Status is left as LOADING when
	 * the loader reports cancelled, and set to ERROR_LOADING when it fails without throwing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// The loader is stored in the field before load runs, so a cancel arriving mid-load can
		// flag it.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			PlaylistStatus newStatus = null;
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count towards the age.
				final long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: timestamp 1000, now 5000, max age 3000 gives an age of 4000 > 3000,
					// so the result is STALE. A timestamp later than now (negative age) is also
					// STALE.
					final long age = timeNow - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here; the PLAYLIST_LOADED broadcast follows later in
					// onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed())
				{
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// newStatus is only set on the error paths, because success and STALE set their status
			// directly.
			if (newStatus != null)
			{
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus. It returns UNKNOWN when no status has been stored
	 * yet.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		boolean ok = true;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (ok && prefs == null)
		{
			ok = false;
		}

		if (ok && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Receivers tell the kind of failure apart by EXTRA_STATUS; the filename and id are added only
	 * when known.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * An invalid argument is reported as ERROR_SAVING. Otherwise the playlist is wrapped in a
	 * fresh loader, which moves the status SAVING to SAVED and sends a broadcast, or to
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean ok = true;

		if (playlist == null || filename == null || "".equals(filename))
		{
			ok = false;
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		if (ok)
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
		}

		if (ok && playlistLoader == null)
		{
			ok = false;
		}

		if (ok)
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast playlist saved
				final Intent intent1 = new Intent();
				intent1.setAction(BROADCAST_PLAYLIST_SAVED);
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				intent1.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent1);
			}
			catch (IOException e)
			{
				ok = false;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so the static status checks see the new value before the next
	 * step or broadcast happens.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read preferences rather than the field, so callers need only a context, not the
	 * service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so that destroying the service does not cancel a
		// save in progress; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before validation so status queries see a load in progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a cached file older than one day (86400000 ms) counts as
				// stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				boolean ok = true;
				if (filename == null || "".equals(filename))
				{
					ok = false;
				}
				if (!ok)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// loadPlaylist returns null with the status still LOADING when cancelled, and
					// this check overwrites it with CANCELLED_LOADING. A cancelled expander also
					// counts here.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// broadcast playlist not loaded
						final Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(intent1);
					}
					else if (playlist != null)
					{
						// broadcast playlist loaded
						final Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist get
						// the new playlist.
						setCurrentPlaylist(playlist);
						intent1.putExtra(EXTRA_FILENAME, filename);
						intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(intent1);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding needs a playlist already stored by a load or an earlier expand.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String unexpandedPlaylistId = unexpandedPlaylist.id;
				// The four string arrays are read in the order files, titles, descriptions, types,
				// and then passed together to addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean ok = true;
				// A missing filename (null) passes the empty check. If saving is requested,
				// savePlaylist then reports ERROR_SAVING for it.
				final boolean saveAfterExpanding = (
					!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;

				// Checked before any building, so a cancel that arrived earlier skips the work.
				if (cancelled)
				{
					ok = false;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}

				Resources resources = null;
				if (ok)
				{
					resources = getResources();
					if (resources == null)
					{
						ok = false;
					}
				}

				if (ok)
				{
					playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (playlistExpander == null)
					{
						ok = false;
					}
				}

				if (ok)
				{
					final String[] filenames = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] types = resources.getStringArray(trackTypesResId);
					// Copying these fields, plus the id and title given to the builder, keeps the
					// expanded playlist's metadata the same as the unexpanded one.
					playlistExpander.description = unexpandedPlaylist.description;
					playlistExpander.image = unexpandedPlaylist.image;
					playlistExpander.creator = unexpandedPlaylist.creator;
					playlistExpander.info = unexpandedPlaylist.info;
					expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, types).build();
				}

				// A cancel during building overrides any result, even a built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}
				if (ok && expandedPlaylist == null)
				{
					ok = false;
				}

				if (ok)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the unexpanded playlist; the current playlist is then
					// replaced with the expanded one.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);

					// broadcast playlist expanded
					final Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(intent1);

					// Saving runs after the EXPANDED broadcast on the same thread, so the status
					// moves on to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again after validating, or ERROR_SAVING if there is no
				// current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// no op - all we have to do is set cancelled flag which we do in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while the worker is busy with an earlier intent. The cancel intent still
		// reaches onHandleIntent, where it does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
