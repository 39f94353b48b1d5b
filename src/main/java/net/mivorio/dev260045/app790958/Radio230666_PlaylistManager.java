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
 * Manages the playlist by loading, expanding and saving it. Each service "action" handles one of
 * these operations. IntentService runs the work on its background thread.
 */
public class Radio230666_PlaylistManager extends IntentService
{
    /**
     * The action prefix contains "Radio230666." but the extra prefix does not, so the two sets of
     * constants are not interchangeable.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790958.PlaylistManager.";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app790958.Radio230666.PlaylistManager";

    /**
     * Action specifying that you want to load a playlist from the specified file.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action specifying that you want to cancel a load, expansion or save of the track listing.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Action specifying that you want the track listing expanded. The track listing currently loaded
     * is expanded using the extras given.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action specifying that you want to save the current track listing to the specified file.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Extra used to specify the name of the file in which the track listing will be loaded from/saved to.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra used to specify the resource ID that represents an array of file names containing track listings.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Extra used to specify the resource ID that represents an array of titles for the track listings.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra used to specify the resource ID that represents an array of descriptions for the track listings.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra used to specify the resource ID that represents an array indicating the type of each track.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra used to specify whether the expanded track listing should be saved to the given file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra used to specify the current status of the playlist (or the status to be returned else where).
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. It is the default only when a load
     * intent carries no max-age extra.
     */
    public static final int MAX_AGE_MILLISECS_DEFAULT = 24 * 3600 * 1000; // 24 hours

    /**
     * Action broadcast when the playlist is fully loaded, but does not necessarily have its track listing
     * expanded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Action broadcast when the playlist could not be fully loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action broadcast when the track listing have been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action broadcast when the track listing has been saved to disk.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Action broadcast if an error occured during any playlist operation.
     */
    public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * This field is static so the loaded playlist outlives this service instance and stays
     * readable through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them and onStartCommand() and
     * onDestroy() read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Returns the prefix used for all the ACTION and BROADCAST constants.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }


    /**
     * Returns a correctly setup Intent which can be used to load a new track listing. You will
     * need to register a BroadcastReceiver to receive notices that the track listing was loaded.
     * The loaded track listing can then be obtained using getCurrentPlaylist(). The cached file
     * is used regardless of its age.
     *
     * @param context The context creating the Intent. This will be used to set the Intent's
     *                component so that the correct target object can be invoked.
     * @param fileName The name of the file to load the new track listing from.
     * @return An Intent which will load a new track listing.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio230666_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // This must be a long. getLongExtra() returns its default for an int extra, which would
        // bring back the 24-hour limit. A value of 0 disables the age check.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * This initiates loading of a new playlist. It should not be run on the UI thread.
     *
     * @param filename Name of the playlist/track listing to load.
     * @param maxAgeMillis Maximum age of the cached file in milliseconds. Older files are
     *                     reported as stale and not loaded; 0 or less means no limit.
     * @return The loaded playlist if successful; otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // load started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the load is cancelled, the status stays LOADING; if it fails without an
                // exception, the status becomes ERROR_LOADING. Either way null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAgeMillis = now - playlistFile.timestamp;
                    // A timestamp in the future (negative age) also counts as stale when a limit
                    // applies. For example, with the 86,400,000 ms limit, a file written 25 hours
                    // ago is 90,000,000 ms old and is STALE.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the previously stored flag for the status of the playlist. This is pulled up from
     * the preferences and so can be accessed from any thread, but returns whatever was last
     * set.
     *
     * @param context Context whose shared preferences to access.
     * @return The status last set.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The status is stored by enum name. Renaming a PlaylistStatus constant makes a
            // previously stored value throw IllegalArgumentException here.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Receivers tell which operation failed from EXTRA_STATUS. The file name and playlist ID are
     * added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast. Only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                // The status is set before broadcasting, so a receiver calling readStatus()
                // already sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in memory for this instance and persisted with a synchronous commit(), so
     * readStatus() sees it once this returns.
     */
    private void setStatus(PlaylistStatus val) {
        status = val;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", val.name());
                edit.commit();
            }
        }
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, because the expanded listing is not yet available.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving, because an expansion may save its result afterwards.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio230666_PlaylistManager() {
        super("Radio230666_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loads and expansions are cancelled on
        // destroy.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action  = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so a missing name ends as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel received during the load wins even if a playlist was read. In that
                    // case currentPlaylist is left unchanged.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // The static field is copied once, so the whole expansion uses the same source
                // even if setCurrentPlaylist() is called meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    Resources res = getResources();
                    // All four resource IDs must be supplied. The default of 0 is not a valid
                    // resource ID, and getStringArray() throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test. savePlaylist() then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel already received by this instance makes the expansion report
                    // CANCELLED_EXPANDING without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (sourcePlaylist != null && res != null) {
                        // The builder takes the source's ID and title, and the remaining metadata
                        // is copied from the source below.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.artworkUrl = sourcePlaylist.artworkUrl;
                            expander.author = sourcePlaylist.author;
                            expander.website = sourcePlaylist.website;
                            result = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }

                    // Cancellation is checked after building and takes precedence over any result,
                    // so currentPlaylist keeps the unexpanded source.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, before currentPlaylist is
                            // replaced with the result.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // This SAVING status stays in place even when savePlaylist() rejects its input and
                // sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist  = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action  = intent.getAction();
            // Intents reach onHandleIntent() one at a time on the worker thread. Handling the
            // cancel here on the main thread lets it interrupt the operation currently running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent(), where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
