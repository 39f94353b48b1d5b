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
 * Background service which manages loading and saving playlist files into instances
 * of Playlist and vice-versa.
 */
public class Radio230571_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread. A cancel made on the main thread
     * must be seen by the job that is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static, so it outlives any single service instance. EXPAND and SAVE read it, and
     * LOAD and EXPAND replace it when they succeed.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructs a Radio230571_PlaylistManager instance with a specific tag.
     */
    public Radio230571_PlaylistManager() {
        super("Radio230571_PlaylistManager");
    }

    /**
     * Gets the playlist currently in use.
     * 
     * @return The current playlist object.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the playlist currently in use.
	 * 
	 * @param playlist
	 *            Playlist to become the new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio230571_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Checks to see whether this component is expanding a playlist.
	 * 
	 * @param context The context in which to check for current status.
	 * @return true if this component is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see whether this component is loading or expanding a playlist.
	 * 
	 * @param context The context in which to check for current status.
     * 
	 * @return true if this component is loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see whether this component is saving or expanding a playlist.
	 * 
	 * @param context The context in which to check for current status.
     * 
	 * @return true if this component is saving or expanding a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Gets the action prefix used in intents to this class.
     * 
     * @return the action prefix used in intents to this class.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name is this prefix plus a suffix. The action strings tested
        // in onHandleIntent and onStartCommand spell the prefix out in full and must stay in step
        // with it.
        return "net.mivorio.dev260045.app790958.Radio230571.PlaylistManager.";
    }

    /**
     * Gets the status of the playlist manager for a specific context. The status is
     * held in persistent storage so that it can be recovered once a given instance
     * of PlaylistManager is terminated.
     * 
     * @param context
     *            The context in which to check for current status.
     * @return A value indicating the status of the playlist manager in the
     *         specified context.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name and the STATUS key must match those used in setStatus.
        final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app790958.Radio230571.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, so renaming a constant breaks reading a status persisted earlier.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Loads a specified playlist.
     * 
     * @param filename Name of the playlist file to be loaded.
     * @param maxage Maximum age of cached playlist file in milliseconds.
     * 
     * @return The playlist, loaded in memory, for the specified filename, or null.
     */
    private final Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the time spent opening the file does not
                // add to its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A failure sets ERROR_LOADING. A cancel returns without setting a status, and the
                // caller reports it.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // If caller sets a maxage period other than zero,
                // all we check is that the playlist file loaded is
                // not older than maxage milliseconds. maxage of zero
                // means we don't care about the age of the file being
                // loaded.
                long fileage = now - loader.timestamp;
                // For example, with the default of 86400000 ms (24 h), a file written 25 h ago has
                // an age of 90000000 and is STALE. A negative age, from a timestamp in the future,
                // is also STALE.
                if (maxage > 0) {
                    if (fileage < 0 || fileage > maxage) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // FRESH is set only after read returns. The audio service hears of the playlist
                // before the PLAYLIST_LOADED broadcast goes out.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Let the audio service know about the new playlist.
                AudioService.onPlaylistLoaded(playlist);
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
     * Broadcasts a notification of an error.
     * 
     * @param filename Name of file processed when error occurred. May be null.
     * @param playlistId Id of playlist, if error applicable to a specific playlist. May be null.
     */
    private final void broadcastError(String filename, String playlistId) {
        // Create action to notify the receiver.
        Intent notificationIntent = new Intent();
        // The STATUS extra carries the current status field, so callers must call setStatus before
        // this method.
        notificationIntent.setAction(Radio230571_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the status in there.
        notificationIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());

        // Put the filename in there.
        if (filename != null)
            notificationIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);

        // Put the playlist id in there.
        if (playlistId != null)
            notificationIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        // Broadcast the intent.
        broadcastManager.sendBroadcast(notificationIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the load operation, unless we are saving. Saving
        // should be allowed to finish if possible.

        if (status != PlaylistStatus.SAVING) {
            // A SAVING write is left to finish, and during it the loader field holds the writer
            // from savePlaylist. Any pending or running expansion is always cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("net.mivorio.dev260045.app790958.Radio230571.PlaylistManager.action.LOAD").equals(action)) {
                // The status is persisted before any work, so getStatus called from another
                // component reports LOADING while this runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day (24 × 60 × 60 × 1000) and applies only when the extra is
                // absent. createLoadIntent always passes 0, which skips the age check.
                final long maxage = intent.getLongExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // Cancellation wins over a loaded playlist: the result is discarded and
                    // currentPlaylist is kept, although loadPlaylist has already told AudioService
                    // about the playlist. cancelled is never reset, so every later LOAD or EXPAND
                    // handled by this instance also reports cancellation.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(Radio230571_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // This is set before broadcasting so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            Radio230571_PlaylistManager.currentPlaylist = playlist;
                            notificationIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
                            notificationIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(notificationIntent);
                        }
                    } else {
                        // Create action to notify the receiver.
                        Intent notificationIntent = new Intent();
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        notificationIntent.setAction(Radio230571_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Put the status in there.
                        notificationIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());

                        // Put the filename in there.
                        notificationIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);

                        // Broadcast the intent.
                        broadcastManager.sendBroadcast(notificationIntent);
                    }
                }
            }

            else if (("net.mivorio.dev260045.app790958.Radio230571.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD. With none, it reports
                // ERROR_EXPANDING.
                final Playlist playlist = Radio230571_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // All four resource ids must be supplied. The default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                final int filesId  = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsId  = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int ttypesId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
                // A missing filename is null, not empty, so it passes this test. savePlaylist then
                // rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descsId);
                            final String[] trackTypes = res.getStringArray(ttypesId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.infoUrl = playlist.infoUrl;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This is checked after build, so a cancel that arrives from onStartCommand during
                // expansion is reported instead of the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the audio service know about the playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null) {
                        Intent notificationIntent = new Intent();
                        notificationIntent
                                .setAction(Radio230571_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is replaced before broadcasting and before any save, so
                        // receivers and savePlaylist both see the expanded playlist.
                        Radio230571_PlaylistManager.currentPlaylist = expanded;
                        notificationIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(notificationIntent);
                    }

                    // Should we save the new expanded playlist?
                    if (saveAfterExpanding) {
                        // This runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING, and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (("net.mivorio.dev260045.app790958.Radio230571.PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Radio230571_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
                // This saves whatever currentPlaylist holds. If nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (("net.mivorio.dev260045.app790958.Radio230571.PlaylistManager.action.CANCEL").equals(action)) {
                // Ignore here since we take care of it in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Check for cancel requests and take care of them right here so that we don't queue
            // cancel requests.
            if (("net.mivorio.dev260045.app790958.Radio230571.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
                // CANCEL is handled here on the main thread because onHandleIntent would only see
                // this intent after the current job finishes.
                cancelled=true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }

        // This queues every intent, CANCEL included, for onHandleIntent on the worker thread,
        // where CANCEL is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the status of the playlist manager. The status is held in persistent storage
     * so that it can be recovered once a given instance of PlaylistManager is terminated.
     * 
     * @param status
     *            The status to be set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790958.Radio230571.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // another component's getStatus reads it.
                editor.commit();
            }
        }
    }

    /**
     * Saves a specified playlist to a specified file.
     * 
     * @param playlist
     *            The playlist to be saved.
     * @param filename
     *            The filename to which the playlist is to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // writing anything.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field, which is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (saved) {
                    // Create action to notify the receiver.
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(Radio230571_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Put the filename in there.
                    notificationIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);

                    // Broadcast the intent.
                    broadcastManager.sendBroadcast(notificationIntent);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Creates an intent to load a specified playlist filename.
     * 
     * @param context
     *            The context making the request to load the playlist.
     * @param filename
     *            Name of the playlist file to be loaded.
     * @return An intent configured for loading a playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio230571_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
                Radio230571_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
