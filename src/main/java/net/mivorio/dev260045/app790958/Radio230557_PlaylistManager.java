/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent's action string. Each job records progress through setStatus,
 * which writes both a field and private shared preferences so the static helpers such as getStatus
 * and isLoading can read it from any context. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist becomes the static current
 * playlist that EXPAND and SAVE later read. A CANCEL intent is handled early in onStartCommand,
 * which marks the running loader or expander as cancelled.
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

public class Radio230557_PlaylistManager extends IntentService {

	// The current playlist
	private static Playlist currentPlaylist;

	// The loader/saver currently in use
	private volatile Playlist.PlaylistLoader loader;

	// The playlist expander currently in use
	private volatile Playlist.PlaylistBuilder expander;

	// Whether loading or expanding has been cancelled
	private volatile boolean cancelled;

	// The current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used to send broadcasts
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio230557_PlaylistManager() {
		// The name passed to the superclass becomes the name of the IntentService worker thread.
		super("Radio230557_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the age check, so a saved playlist of any age is
		// accepted; an intent without this extra gets the one-day default in onHandleIntent
		// instead.
		Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.action.LOAD", null,
				context, Radio230557_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getPrefix() {
		// Matches the start of every action and broadcast name used here, but not the extra keys,
		// which lack the Radio230557 part.
		return "net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.";
	}

	/**
	 * The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
	 * mid-load. Returns null when the playlist is stale, missing, fails to load or was cancelled,
	 * and only the fresh case notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent loading doesn't count toward the age;
				// with maxAgeMillis 86400000 and a timestamp two hours back, age is 7200000 and
				// the playlist is FRESH, while a future timestamp gives a negative age and STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Only go on if the loader was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Check the playlist isn't too old.
					if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Get the current status of the Playlist Manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the value setStatus stored, so it reflects the service's state from outside it;
		// UNKNOWN if nothing was ever stored, and valueOf throws if the stored text isn't a
		// constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"net.mivorio.dev260045.app790958.Radio230557.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Broadcasts an error message including the current status and the name of
	 * the playlist file involved (if any).
	 */
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra is taken from the field at send time, so callers set the status before
		// calling this.
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so a playlist set here is what the next EXPAND or SAVE job reads.
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING plus an error broadcast, as does an IOException; success returns early so
		// the error path is not reached.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field while status is SAVING, which tells onDestroy not to
			// cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the current playlist status, storing it in the shared preferences too.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so getStatus called right after returns the new value.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"net.mivorio.dev260045.app790958.Radio230557.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the playlist being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist being loaded or expanded?
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist being saved or expanded?
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Also true while EXPANDING, as isLoading is.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every result path sends through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expand that is in progress.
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

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String action;
		// A null intent or an unknown action does nothing.
		if (workIntent != null) {
			action = workIntent.getAction();
			if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.action.LOAD".equals(action)) {
				// LOAD
				setStatus(PlaylistStatus.LOADING);

				String filename = workIntent
						.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");

				// Maximum age of the playlist to load
				long maxAgeMillis = workIntent.getLongExtra(
						"net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Load the playlist
				Playlist playlist = null;
				// Without a filename the loader is never created and the job ends with
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Check for cancellation
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					// Checked after loading so a cancel that arrived mid-load is reported as
					// CANCELLED_LOADING even if a playlist came back.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist covers stale, missing and failed loads, and the STATUS extra set
				// by loadPlaylist lets receivers tell them apart, e.g. STALE versus NOT_FOUND.
				if (playlist != null) {
					// Load succeeded
					if (playlist != null) {
						// Broadcast playlist load success
						Intent intent = new Intent();
						intent.setAction("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
						intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(intent);
					}
				} else {
					// Load failed
					// Broadcast playlist load failure
					Intent intent = new Intent();
					intent.setAction("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
					intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				}

			} else if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND
				setStatus(PlaylistStatus.EXPANDING);

				// Read once so the whole job works on one playlist even if setCurrentPlaylist runs
				// meanwhile.
				Playlist smallplaylist = currentPlaylist;
				if (smallplaylist != null) {
					Playlist bigplaylist = null;
					String playlistId = smallplaylist.id;
					// These ids are used with getStringArray below, so the intent must supply
					// string-array resource ids.
					int filesResId = workIntent.getIntExtra(
							"net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = workIntent.getIntExtra(
							"net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = workIntent.getIntExtra(
							"net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = workIntent.getIntExtra(
							"net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String bigFilename = workIntent
							.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
					// Saving happens only with a non-empty filename and the save flag true; a null
					// filename still reads the flag, and savePlaylist then reports ERROR_SAVING.
					boolean save = "".equals(bigFilename) ? false
							: workIntent.getBooleanExtra(
									"net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, smallplaylist.id);
						return;
					} else if (smallplaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									smallplaylist.id, smallplaylist.name);
							if (expander != null) {
								String[] bigFiles = resources
										.getStringArray(filesResId);
								String[] bigTitles = resources
										.getStringArray(titlesResId);
								String[] bigDescriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Copies playback state so the expanded playlist resumes at the
								// same track, repeat and shuffle modes and position.
								expander.currentIndex = smallplaylist.currentIndex;
								expander.repeatMode = smallplaylist.repeatMode;
								expander.shuffleMode = smallplaylist.shuffleMode;
								expander.position = smallplaylist.position;
								bigplaylist = expander.addTracks(bigFiles,
										bigTitles, bigDescriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked after building so a cancel that arrived during expansion discards
					// the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (bigplaylist != null) {
						// Expand succeeded
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the service.
						final Playlist expandedPlaylist = bigplaylist;
						final Playlist smallPlaylist = smallplaylist;
						AudioService.onPlaylistExpanded(smallPlaylist);

						if (bigplaylist != null) {
							// Broadcast playlist expanded success
							Intent intent = new Intent();
							intent.setAction("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers see it.
							currentPlaylist = expandedPlaylist;
							intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID",
									bigplaylist.id);
							broadcaster.sendBroadcast(intent);
						}

						if (save) {
							// Runs after the EXPANDED broadcast; savePlaylist moves the status on
							// to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(bigplaylist, bigFilename);
						}

					} else {

						// Expand failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expand failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist to expand, so the error carries neither filename nor
					// playlist id.
					broadcastError(null, null);
				}

			} else if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = currentPlaylist;
				String filename = workIntent
						.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
				// A null current playlist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlistToSave, filename);

			} else if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL
			}
		}
	}

	/*
	 * Handles cancellation as soon as it arrives and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a job already running; the CANCEL intent is still passed on and queued, and
		// onHandleIntent ignores it.
		if (intent != null) {
			if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
