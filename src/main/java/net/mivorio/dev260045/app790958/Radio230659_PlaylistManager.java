/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * choosing the job by intent action and answering with a local broadcast. Each status change is
 * kept in a volatile field and also written to private shared preferences, so other components can
 * query progress through the static readers without binding. A loaded or expanded playlist goes
 * into a static field that the expand and save requests then read, so a load or an outside call to
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread and set flags that the handler checks after loading or expanding returns.
 */
package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app790958.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app790958.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app790958.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio230659_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = 	"net.mivorio.dev260045.app790958.Radio230659.PlaylistManager.";
	private static final String ACTION_LOAD = 	ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 	ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening. It is used when a
	 * load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000; // a day
	private static final String PREFS_PLAYLIST_MANAGER = "net.mivorio.dev260045.app790958.Radio230659.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and can be shared with other classes through
	 * the getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio230659_PlaylistManager.class);
		result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		
		// a zero max age disables the staleness check
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader and written. On success PLAYLIST_SAVED is broadcast with the
	 * filename; an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		// Stored in the field so onDestroy can see it. onDestroy leaves the loader alone while the
		// status is SAVING.
		loader = new PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null if the load is cancelled or aborted, if the file is stale, if it is not found,
	 * or on an I/O error. Cancel leaves the status at whatever the caller set, normally LOADING;
	 * abort sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new PlaylistLoader();
		
		if (loader == null) {
			return result;
		}
		
		try {
			// The time is taken before reading, so the time spent loading does not add to the
			// computed age.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			final long age = currentTimeMillis - loader.timestamp;
			// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds the
			// limit and the result is STALE. A timestamp in the future gives a negative age and is
			// also treated as stale. A max of zero skips both tests.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				updateStatus(PlaylistStatus.STALE);
				return result;
			}
			result = loader.getPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	/**
	 * The current status name is sent along so receivers can tell which failure happened. Filename
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	/**
	 * commit() writes synchronously, so a readStatus call from elsewhere sees the new value once
	 * this returns.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		
		if (prefs == null) {
			return;
		}
		
		final SharedPreferences.Editor editor = prefs.edit();
		
		if (editor == null) {
			return;
		}
		
		editor.putString(PREFS_STATUS, newStatus.name());
		
		editor.commit();
	}

	public Radio230659_PlaylistManager() {
		super("Radio230659_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio230659_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers treat an expand as
	 * busy for both.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unfinished loader work is cancelled unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist result = null;
		
		if (intent == null) {
			return;
		}
		
		Intent broadcastIntent;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is validated, so an empty name still moves
			// through LOADING to ERROR_LOADING.
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// A missing extra means a one-day limit; createLoadIntent always supplies 0 instead.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			result = loadPlaylist(filename, maxAgeMillis);
			
			// This is checked after loading because loadPlaylist also returns null on cancel.
			// Checking here first reports CANCELLED_LOADING instead of a NOT_LOADED broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (result == null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here tells receivers why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			if (result != null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored so later EXPAND and SAVE requests act on this playlist.
				currentPlaylist = result;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			
			// Expanding combines the current playlist's tracks with tracks read from four
			// string-array resources named in the intent.
			final Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;

			// Missing resource ids default to 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// Saving happens only when the flag is set and the filename is not empty. A null
			// filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Resources res;
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				res = getResources();
				if (res != null) {
					expander = new PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						// The builder is seeded with the playlist's existing arrays before
						// addTracks receives the resource arrays.
						expander.files = playlist.files;
						expander.titles = playlist.titles;
						expander.descriptions = playlist.descriptions;
						expander.trackTypes = playlist.trackTypes;
						result = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel() that arrived through onStartCommand or onDestroy while building is
			// detected here, after build() returns.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (result == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			updateStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the playlist read before building, while currentPlaylist is
			// replaced by the built result just below.
			AudioService.onPlaylistExpanded(playlist);

			if (result != null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = result;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// The save runs inside the same handler call, so the status goes EXPANDED, then
			// SAVING, then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(result, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if it is null, the save reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled by onStartCommand()
		}
		
	}
}
