/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast named under actionPrefix(). Every status change is
 * kept in a volatile field and also committed to a private SharedPreferences file, so other
 * components can query it through readStatus and the is* helpers. A load reads a file through a
 * PlaylistLoader and stores the result in the static cachedPlaylist. An expand needs that cached
 * playlist: it builds a larger one from four resource string arrays through a PlaylistBuilder,
 * replaces the cache and can then save it. A save writes whatever is cached. Cancel intents are
 * acted on from onStartCommand on the main thread, which flags the current loader or builder so
 * that onHandleIntent sees the cancellation when its long steps return.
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

/*
IntentService that loads, expands and saves playlists in the background and reports
the results via local broadcasts. Cancelling is handled in onStartCommand().
*/
public class Radio230630_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; onDestroy reads it, and broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset in this class, so it stays true for the rest of this instance's life once a
	 * CANCEL intent arrives.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by both loadPlaylist and savePlaylist, so it holds whichever of a load or a save
	 * started last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each short-lived service instance; it is written by LOAD and
	 * EXPAND and read by EXPAND, SAVE and the static getter.
	 */
	private static Playlist cachedPlaylist;

	public Radio230630_PlaylistManager() {
		super(Radio230630_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Also names the preferences file: dropping the trailing dot gives the file name used by
	 * readStatus and setStatus.
	 */
	public static String actionPrefix() {
		return "net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check, so any file that reads without
	 * error is accepted; without this extra, onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(actionPrefix().concat("action.LOAD"),
			null, context, Radio230630_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been committed yet; otherwise it returns the last name
	 * written by setStatus, even if the service is no longer running.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(actionPrefix().substring(0, actionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static void setCachedPlaylist(Playlist cachedPlaylist) {
		Radio230630_PlaylistManager.cachedPlaylist = cachedPlaylist;
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because the worker thread handles intents one
		// at a time, so a queued CANCEL would only arrive after the work it is meant to stop.
		if (intent != null && (actionPrefix().concat("action.CANCEL")).equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// CANCEL intents are still passed on and queued, and onHandleIntent then ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while saving; only a running or pending
		// load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((actionPrefix().concat("action.LOAD")).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when the intent carries no
				// max-age extra.
				final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 1 day
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Checked after loadPlaylist returns: a cancel from any of the three sources
					// wins over a loaded playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// The cache is set before the broadcast so that receivers calling
					// getCachedPlaylist get the new playlist.
					if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(
								net.mivorio.dev260045.app790958.Radio230630_PlaylistManager.actionPrefix()
									.concat("broadcast.PLAYLIST_LOADED"));
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							cachedPlaylist = playlist;
							loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", fileName);
							loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					} else {
						Intent errorIntent = new Intent();
						errorIntent.setAction(
							net.mivorio.dev260045.app790958.Radio230630_PlaylistManager.actionPrefix()
								.concat("broadcast.PLAYLIST_NOT_LOADED"));
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(errorIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if ((actionPrefix().concat("action.EXPAND")).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND only works after a LOAD or setCachedPlaylist has filled the cache.
				Playlist collapsedPlaylist = cachedPlaylist;
				if (collapsedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				Playlist playlist = null;
				String playlistId = collapsedPlaylist.id;
				final int fileNamesResId = intent.getIntExtra(
					"net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
					"net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
					"net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypeResId = intent.getIntExtra(
					"net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a null file name with the flag set still gives
				// true, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(fileName) &&
					intent.getBooleanExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, collapsedPlaylist.id);
					return;
				} else if (collapsedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(collapsedPlaylist.id, collapsedPlaylist.title);
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypeStrings = null;
						if (builder != null) {
							files = resources.getStringArray(fileNamesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypeStrings = resources.getStringArray(trackTypeResId);
							// The builder starts with the cached playlist's existing track arrays
							// before addTracks receives the arrays read from resources.
							builder.files = collapsedPlaylist.files;
							builder.descriptions = collapsedPlaylist.descriptions;
							builder.titles = collapsedPlaylist.titles;
							builder.trackTypes = collapsedPlaylist.trackTypes;
							playlist = builder.addTracks(files, titles, descriptions, trackTypeStrings).build();
						}
					}
				}

				if (builder != null) {
					// The builder can be cancelled from the main thread while addTracks or build
					// runs, so this check comes before the result is used.
					if (builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					}
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the collapsed playlist, because the cache is replaced
					// only below.
					AudioService.onPlaylistExpanded(collapsedPlaylist);
					if (playlist != null) {
						Intent expandIntent = new Intent();
						expandIntent.setAction(
							net.mivorio.dev260045.app790958.Radio230630_PlaylistManager.actionPrefix()
								.concat("broadcast.PLAYLIST_EXPANDED"));
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						cachedPlaylist = playlist;
						expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(expandIntent);
					}
					// The save runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}

			} else if ((actionPrefix().concat("action.SAVE")).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing is cached, savePlaylist rejects the null playlist and reports
				// ERROR_SAVING.
				Playlist cachedPlaylist = Radio230630_PlaylistManager.getCachedPlaylist();
				String saveFileName = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
				savePlaylist(cachedPlaylist, saveFileName);

			} else if ((actionPrefix().concat("action.CANCEL")).equals(action)) {
				// handled in onStartCommand()

			}
		}
	}

	/**
	 * Returns the playlist only when the file reads without failure and passes the age check;
	 * every null return except a cancellation has set a status that explains it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the read.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp two days old, age is
				// 172,800,000, which is more than maxAge, so the result is STALE; a timestamp in
				// the future gives a negative age, which is also stale.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds this save, and onDestroy skips cancelling it because the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(
					net.mivorio.dev260045.app790958.Radio230630_PlaylistManager.actionPrefix()
						.concat("broadcast.PLAYLIST_SAVED"));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Always sends the current status name; the file name and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
			net.mivorio.dev260045.app790958.Radio230630_PlaylistManager.actionPrefix()
				.concat("broadcast.ERROR"));
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(actionPrefix().substring(0, actionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
