/*
 * Runs playlist load, expand and save jobs on a background service and reports each outcome
 * through in-process broadcasts. Callers start it with an Intent whose action picks the job;
 * onHandleIntent runs one job at a time on the worker thread, and onStartCommand intercepts cancel
 * requests on the main thread before they are queued. A loaded or expanded playlist is cached in a
 * static field, so later expand and save jobs, and other classes, work on that cached copy. Every
 * status change is written both to a volatile field and to SharedPreferences, which lets the
 * static query methods report progress without a reference to the running service.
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
 * Fields touched by both onStartCommand (main thread) and onHandleIntent (worker thread) are
 * volatile, so a cancel written on one thread is seen on the other.
 */
public class Radio230550_PlaylistManager extends IntentService
{
    /**
     * Callers can read this prefix through getActionPrefix to build or match action strings.
     */
    private static final String ACTION_BASE = "net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.";
    private static final String EXTRA_BASE = "net.mivorio.dev260045.app790958.PlaylistManager.extra.";
    /**
     * The arithmetic is done in int and widened afterwards: 1000*60*60*24 = 86,400,000, which
     * stays below the int limit of 2,147,483,647.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // Older than 24 hours is STALE

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loaded playlist - cached in the service
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The playlist loader - for loading or saving the playlist
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * The playlist expander
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Flag whether a cancel has been requested
     */
    private volatile boolean cancelled;

    /**
     * Broadcaster for sending broadcasts of playlist load/expand completion
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Action constants
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Extra data constants
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast constants
     */
    private static final String BROADCAST_BASE = "net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_BASE + "ERROR";


    /**
     * Static methods
     */

    public static String getActionPrefix()
    {
        return ACTION_BASE;
    }

    /**
     * The cache is static, so it outlives a single service instance and is shared by every caller
     * in the process.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Radio230550_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Builds a load request for the given file with a maximum age of 0.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio230550_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, because
        // maxAgeMillisecs <= 0 accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last status persisted by setStatus and falls back to UNKNOWN when none has been
     * written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This must match the file name and key used in setStatus. Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app790958.Radio230550.PlaylistManager", 0);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // Enum.valueOf throws IllegalArgumentException when the stored text is not the
                // name of a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * This helper and the two below it reduce the persisted status to a yes/no answer, so it
     * reflects the last job written rather than only the one running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Class constructor:
     * Create a new PlaylistManager
     */
    public Radio230550_PlaylistManager()
    {
        // IntentService uses this name for its single worker thread.
        super("Radio230550_PlaylistManager");
    }

    /**
     * Called when the service is being created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcasts go through LocalBroadcastManager, so they reach receivers in this process
        // only. Because of this, the instance must exist before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is being destroyed.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, so the file is not cut off. A pending or running
        // load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                // Stop the loader
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expansion is always cancelled on destroy, whatever the current status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with an incoming Intent as attached
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents are handled one after another, so an expand queued behind a load sees the
        // playlist that the load cached.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Load playlist from local storage
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the caller omits the extra, the 24-hour default applies. createLoadIntent
                // always supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty file name is rejected before any loader is created, and
                // ERROR_LOADING is broadcast without a file name.
                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // A cancel takes precedence over the load result, even if a playlist came
                    // back. The check also covers a cancelled expander.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else
                    {
                        // Here status already holds NOT_FOUND, STALE or ERROR_LOADING as set by
                        // loadPlaylist, and the broadcast passes it on.
                        if (playlist == null)
                        {
                            // Failed to load playlist
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra(EXTRA_STATUS, status.name());
                            response.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcaster.sendBroadcast(response);
                        }
                        else
                        {
                            // The playlist has been loaded and cached
                            if (playlist != null)
                            {
                                // Broadcast playlist load completion
                                Intent response = new Intent();
                                response.setAction(BROADCAST_PLAYLIST_LOADED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is filled before the broadcast is sent, so a receiver
                                // that calls getLoadedPlaylist immediately gets the new playlist.
                                setLoadedPlaylist(playlist);
                                response.putExtra(EXTRA_FILENAME, playlistFilename);
                                response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(response);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // Expand the loaded playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist expandedPlaylist;
                // Expansion works only on the playlist cached by an earlier load or expand.
                // Without one, ERROR_EXPANDING is broadcast with neither a file name nor an id.
                final Playlist originalPlaylist = getLoadedPlaylist();
                if (originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String originalPlaylistId = originalPlaylist.id;
                    // All four resource ids must be supplied. Each one defaults to 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    final int expandableFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int expandableTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int expandableDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int expandableTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so the boolean extra alone decides;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist = ((!"".equals(savePlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false);
                    // If a cancel arrived before the expansion started, no builder is created and
                    // the cancel branch below reports it.
                    if (cancelled)
                    {
                        // Reported as cancelled below
                        expandedPlaylist = null;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (originalPlaylist == null || resources == null)
                        {
                            expandedPlaylist = null;
                        }
                        else
                        {
                            // The new builder keeps the original id and title, so receivers see
                            // the same playlist id before and after expanding.
                            playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander == null)
                            {
                                expandedPlaylist = null;
                            }
                            else
                            {
                                // Get expandable playlist data
                                String[] expandableFiles = resources.getStringArray(expandableFilesResId);
                                String[] expandableTitles = resources.getStringArray(expandableTitlesResId);
                                String[] expandableDescriptions = resources.getStringArray(expandableDescriptionsResId);
                                String[] expandableTrackTypes = resources.getStringArray(expandableTrackTypesResId);

                                // Copy the original playlist's properties
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.link = originalPlaylist.link;

                                // Expand the playlist
                                expandedPlaylist = playlistExpander
                                        .addTracks(expandableFiles, expandableTitles, expandableDescriptions, expandableTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel before or during the build takes priority over whatever build returned.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // Playlist action has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else
                    {
                        // A null result here, with no cancel, means the resources or the builder
                        // were unavailable.
                        if (expandedPlaylist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                        else
                        {
                            // Playlist has been expanded and cached
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the original playlist object, and this
                            // happens before the cache is replaced below.
                            AudioService.onPlaylistExpanded(originalPlaylist);

                            // Broadcast playlist expand completion
                            if (expandedPlaylist != null)
                            {
                                Intent response = new Intent();
                                response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                // As in the load branch, the cache is updated before the broadcast
                                // goes out.
                                setLoadedPlaylist(expandedPlaylist);
                                response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(response);
                            }

                            // If requested, save the expanded playlist
                            if (saveExpandedPlaylist)
                            {
                                // Saving moves status from EXPANDED to SAVING and then to SAVED or
                                // ERROR_SAVING, so the persisted status ends up describing the
                                // save.
                                savePlaylist(expandedPlaylist, savePlaylistFilename);
                            }
                        }
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // The save goes through savePlaylist, which sets SAVING again and does the null
                // and empty checks.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever playlist is currently cached is saved. If nothing is cached,
                // ERROR_SAVING is broadcast.
                savePlaylist(getLoadedPlaylist(), playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is missing, stale, unreadable or the read was cancelled. In each
     * case the status is set here, except a cancelled read with no exception, which leaves it as
     * LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Create a new playlist loader
        playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus expectedErrorStatus = PlaylistStatus.ERROR_LOADING;
        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before the load starts, so the file's age does not include the
                // time spent reading it.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long ageMillisecs = now - playlistLoader.timestamp;
                    // For example, with the 24-hour default a file stamped 90,000,000 ms ago gives
                    // an age above 86,400,000, so it is STALE. A timestamp later than now gives a
                    // negative age, which is also rejected unless the check is turned off.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        // Only this path returns a playlist. It also sets FRESH and tells
                        // AudioService before the caller caches the playlist.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // Playlist file exists but is out of date
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!playlistLoader.isCancelled())
                {
                    // Loader failed without throwing
                    setStatus(expectedErrorStatus);
                }
            }
            catch (FileNotFoundException e)
            {
                // Playlist file is missing
                expectedErrorStatus = PlaylistStatus.NOT_FOUND;
                // NOT_FOUND is kept apart from ERROR_LOADING so receivers can tell a missing file
                // from a damaged one.
                setStatus(expectedErrorStatus);
            }
            catch (IOException e)
            {
                // Error loading playlist
                setStatus(expectedErrorStatus);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it, then broadcasts SAVED or an error
     * carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        // Nothing is written for a null playlist or a null or empty file name.
        boolean savePlaylist = (playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename);
        IOException exception;
        if (!savePlaylist)
        {
            // A placeholder exception sends invalid input into the same error path as a failed
            // write.
            exception = new IOException();
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field. This is why onDestroy skips cancelling the loader
            // while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            else
            {
                try
                {
                    playlistLoader.save(this, playlistFilename);
                    // SAVED is set before the broadcast, although the SAVED broadcast itself
                    // carries only the file name.
                    setStatus(PlaylistStatus.SAVED);
                    exception = null;

                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_SAVED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcaster.sendBroadcast(response);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    exception = e;
                }
            }
        }

        // A null exception means the write succeeded. Otherwise status becomes ERROR_SAVING before
        // broadcastError reads it.
        if (exception != null)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Sends the shared error broadcast. The status extra tells receivers which job failed or was
     * cancelled, and the file name and id are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
        Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must already be set to the failure or cancel value, because this reads the
        // field at send time.
        response.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
        {
            response.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null)
        {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(response);
    }

    /**
     * Updates the in-memory status that broadcasts use and the persisted copy that readStatus
     * uses, always in that order.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Write status to preferences
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790958.Radio230550.PlaylistManager", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call that follows it on any thread
                // sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
     * still running instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is set first because onHandleIntent checks it after each load or expand
                // step. The loader and expander are then stopped through their own state.
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service after its queue is drained, and onDestroy then cancels
                // any pending work again.
                stopSelf();
            }
        }
        // The cancel intent is still queued through the superclass, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
