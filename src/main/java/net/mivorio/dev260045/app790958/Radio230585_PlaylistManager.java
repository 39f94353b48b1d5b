/*
 * Loads, expands and saves playlists on an IntentService worker thread, one request at a time, and
 * reports each outcome through local broadcasts. The intent action selects load, expand, save or
 * cancel. A successful load or expand replaces the static current playlist, which later expand and
 * save requests then read. Every status change is written to private shared preferences, so the
 * static helpers can report progress to any component through readStatus. Cancel requests are
 * handled in onStartCommand before they are queued: a flag is set, and the active loader or
 * builder is marked cancelled so the worker sees it mid-task.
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

public class Radio230585_PlaylistManager extends IntentService {

    /**
     * Every action constant in AppConfig is ACTION_IN_BASE followed by a dot and more text, so
     * each one starts with this prefix and callers can match this service's actions by it.
     */
    private static final String IN_PREFIX = "net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.";

    public static String getActionPrefix() {
        return IN_PREFIX;
    }

    /**
     * Builds an explicit intent for this service with the load action. The max age of 0 makes
     * loadPlaylist accept the stored playlist whatever its timestamp, where an intent without the
     * extra would get the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(AppConfig.ACTION_LOAD, null, context, Radio230585_PlaylistManager.class);
        intent.putExtra(AppConfig.EXTRA_FILENAME, filename);
        intent.putExtra(AppConfig.EXTRA_MAX_AGE, 0L);

        return intent;
    }

    public Radio230585_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Radio230585_PlaylistManager");
    }

    /*
     * loadPlaylist -- Loads the playlist stored under the given filename. With a positive maximum
     * age in milliseconds, a stored playlist older than that is treated as stale and not returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy,
        // running on the main thread, can mark it cancelled while load is still running here.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try {
            // The time is taken before the load, so time spent reading the file does not add to
            // the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status, a failed one sets
            // ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // A maxAge of zero or less skips the check. With maxAge 86,400,000 and a timestamp
                // two hours old, age is 7,200,000 and the playlist is fresh. A timestamp in the
                // future gives a negative age, which is treated as stale.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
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

        return playlist;
    }

    static private class AppConfig {

        /**
         * Extra keys are built from ACTION_BASE, not ACTION_IN_BASE, so they do not share the
         * action prefix. PREFS_NAME is the same string as ACTION_IN_BASE, which is how the static
         * status helpers find the preferences this service writes.
         */
        static final String ACTION_BASE = "net.mivorio.dev260045.app790958.",
            ACTION_IN_BASE = "net.mivorio.dev260045.app790958.Radio230585.PlaylistManager",

        /* intent actions received by this service */
        ACTION_LOAD = ACTION_IN_BASE + ".action.LOAD",
        ACTION_EXPAND = ACTION_IN_BASE + ".action.EXPAND",
        ACTION_SAVE = ACTION_IN_BASE + ".action.SAVE",
        ACTION_CANCEL = ACTION_IN_BASE + ".action.CANCEL",

        /* intent actions broadcast by this service */
        ACTION_BROADCAST_BASE = ACTION_IN_BASE + ".broadcast.",
        ACTION_BROADCAST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED",
        ACTION_BROADCAST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED",
        ACTION_BROADCAST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED",
        ACTION_BROADCAST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED",
        ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR",

        /*
         * intent extras
         */
        EXTRA_BASE = ACTION_BASE + "PlaylistManager.extra.",

        EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS",     // generally zero or BUNDLED_PLAYLIST_MAX_AGE
        EXTRA_FILENAME = EXTRA_BASE + "FILENAME",
        EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID",
        EXTRA_STATUS = EXTRA_BASE + "STATUS",
        EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING",

        /* shared preferences holding the persisted status */
        PREFS_NAME = ACTION_IN_BASE;

        // Default maximum age of a stored playlist when a load request gives none: one day.
        static final long BUNDLED_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;
    }

    /*
     * The playlist currently held in memory.
     */
    static private Playlist currentPlaylist;

    /*
     * Current status; every change is also written to shared preferences so that other
     * components can poll it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These fields are volatile because the worker thread reads them while onStartCommand and
     * onDestroy write them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and checked by the load and expand branches of onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast has it
     * available.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Sends the current status name with the error, so receivers can tell which failure or
     * cancellation happened. The filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AppConfig.ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AppConfig.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(AppConfig.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(AppConfig.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that setStatus writes.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // A missing key leaves UNKNOWN. A stored name is always one written by setStatus via
            // name(), so valueOf finds a matching constant.
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // The current playlist is static, so it is shared across service instances and stays in
        // memory after the service stops.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers reflect the last stored status, which stays in preferences after the
        // service has stopped.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field is updated first for broadcasts in this process. The preferences copy is
        // written with commit, which writes synchronously, so readStatus sees the new value once
        // this returns.
        SharedPreferences prefs = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is not cancelled while the status is SAVING, so a save in progress
        // finishes even as the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (AppConfig.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(AppConfig.EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(AppConfig.EXTRA_MAX_AGE,
                        AppConfig.BUNDLED_PLAYLIST_MAX_AGE);

                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel request may have arrived while the playlist was loading.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // The cancelled check comes before the result check, so a cancelled load never
                    // sends a loaded or not-loaded broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AppConfig.ACTION_BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(AppConfig.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(AppConfig.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AppConfig.ACTION_BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE for an over-age
                    // playlist or NOT_FOUND for a missing file.
                    broadcastIntent.putExtra(AppConfig.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(AppConfig.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (AppConfig.ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist expandedPlaylist = null;

                // Expanding works on the playlist held in memory, so a load or expand must have
                // succeeded first.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                final int files_res_id = intent.getIntExtra(AppConfig.EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(AppConfig.EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(AppConfig.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(AppConfig.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(AppConfig.EXTRA_FILENAME);
                // An empty filename disables saving. A null filename does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(AppConfig.EXTRA_SAVE_AFTER_EXPANDING, false);

                // The cancel flag is checked before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources config = getResources();
                    if (config != null) {
                        // Parallel resource arrays of files, titles, descriptions and track types.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = config.getStringArray(files_res_id);
                            String[] titles = config.getStringArray(titles_res_id);
                            String[] descriptions = config.getStringArray(descriptions_res_id);
                            String[] track_types = config.getStringArray(track_types_res_id);

                            // The builder gets the id and title in its constructor; the remaining
                            // metadata is copied from the source playlist so the expanded playlist
                            // keeps it.
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // Catches a cancel that arrived while tracks were being added or the playlist was
                // being built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is set before the optional save, which then moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AppConfig.ACTION_BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, as
                        // in the load branch.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(AppConfig.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (AppConfig.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if there
                // is none.
                savePlaylist(currentPlaylist, intent.getStringExtra(AppConfig.EXTRA_FILENAME));
            }

            else if (AppConfig.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request. The cancel intent is still passed to
        // the superclass and queued, and onHandleIntent does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (AppConfig.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename sets ERROR_SAVING and sends an error
        // broadcast without writing anything.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is created, so onDestroy sees SAVING and leaves this
        // loader running.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            // SAVED is set and broadcast only if save returns without throwing; an IOException
            // sets ERROR_SAVING and sends an error broadcast instead.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(AppConfig.ACTION_BROADCAST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AppConfig.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
