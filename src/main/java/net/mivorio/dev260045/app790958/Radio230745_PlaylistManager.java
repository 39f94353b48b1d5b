/*
 * Runs playlist work requested by intents on the IntentService worker thread, one intent at a
 * time: it loads a playlist file with an optional age check, extends the last loaded playlist with
 * tracks from string-array resources, and writes a playlist to a path. Each outcome is recorded as
 * a PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static helpers. Each outcome is also announced through a
 * LocalBroadcastManager intent. The loaded or expanded playlist is kept in a static field that
 * expand and save read, so both depend on an earlier load or setLastPlaylist. Cancel intents are
 * caught in onStartCommand, outside the worker queue, and mark the current loader and expander as
 * cancelled.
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
 * <p>The PlaylistManager loads, expands and saves playlists on a background<br>
 * thread and reports the results through local broadcasts.
 */
public class Radio230745_PlaylistManager extends IntentService {

    /**
     * Each BROADCAST_ and ACTION_ suffix is appended to getActionPrefix(), so a full action is the
     * prefix followed by a suffix such as broadcast.ERROR.
     */
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = "action.CANCEL";

    /**
     * Static, so the playlist survives between intents and between service instances in the same
     * process; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or change
     * these while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by onStartCommand when a cancel intent arrives, and checked by the load and expand
     * branches of onHandleIntent.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String STATUS = "STATUS";
    /**
     * Preferences file that holds the last status under the STATUS key, which readStatus reads.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app790958.Radio230745.PlaylistManager";

	public Radio230745_PlaylistManager() {
        super("Radio230745_PlaylistManager");
    }

    private static final String EXTRA_PATH = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Stores a max age of 0, so loadPlaylist skips the age check for playlists loaded through this
     * intent; the 24-hour default in onHandleIntent applies only when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String pathToPlaylist) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio230745_PlaylistManager.class);
        intent.putExtra(EXTRA_PATH, pathToPlaylist);
        long count = 0;
        intent.putExtra(EXTRA_MAX_AGE, count);
        return intent;
    }

    /**
     * <p>Get the action prefix associated with the PlaylistManager. This is basically
     * the package name plus ".Radio230745.PlaylistManager."
     *
     * @return the action prefix for the PlaylistManager
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790958.Radio230745" + ".PlaylistManager.";
    }

    /**
     * Returns the built playlist only when it loads without error or cancel and passes the age
     * check; otherwise it returns null. The status then tells why: STALE, NOT_FOUND or
     * ERROR_LOADING. A loader error with no exception sets ERROR_LOADING; after a cancel, it stays
     * at what the caller set.
     */
    private Playlist loadPlaylist(String pathToPlaylist, long maxAge) {
        // The new loader is published to the field before loading, so a cancel from onStartCommand
        // or onDestroy can reach it while load runs.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        this.loader = loader;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age compares the loader's timestamp
                // with the start of this call.
                long now = System.currentTimeMillis();

                loader.load(this, pathToPlaylist);

                if (!loader.hasFailed()  &&  !loader.isCancelled()) {
                    // Example: with maxAge 86400000 (24 hours) and a timestamp 90000000 ms before
                    // now, age is 90000000, which is above the limit, so the status becomes STALE
                    // and null is returned; a timestamp later than now gives a negative age and is
                    // stale as well.
                    long age = now - loader.timestamp;
                    // (maxAge <= 0) means don't check the age of the playlist
                    if (maxAge > 0  &&  (age < 0  ||  age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before it is returned;
                        // onHandleIntent stores it in lastPlaylist and broadcasts it only if no
                        // cancel is seen afterwards.
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which step failed; the
     * path and id are attached only when they are known.
     */
    private void broadcastError(String pathToPlaylist, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (pathToPlaylist != null) {
            intent.putExtra(EXTRA_PATH, pathToPlaylist);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any context even
     * when no service instance exists; with no stored value it returns UNKNOWN, and a stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * A null playlist, null path or empty path fails at once with ERROR_SAVING; otherwise the
     * playlist is wrapped in a loader and written, ending either in SAVED plus a saved broadcast
     * or in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String pathToSavedPlaylist) {
        if (playlist == null
        ||  pathToSavedPlaylist == null
        ||  "".equals(pathToSavedPlaylist)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathToSavedPlaylist, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader savingLoader;
            // Keeping the saving loader in the field while status is SAVING lets onDestroy see the
            // save and leave the loader's state alone.
            this.loader = savingLoader = new Playlist.PlaylistLoader(playlist);
            if (savingLoader != null) {
                try {
                    savingLoader.save(this, pathToSavedPlaylist);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PATH, pathToSavedPlaylist);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(pathToSavedPlaylist, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status used by onDestroy and the broadcasts, then persists it with a
     * synchronous commit, so readStatus in other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers depend only on the persisted value, so they answer from the last stored status
     * even when no service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent and every broadcast helper use it, and onCreate
        // runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while a save is in progress, so teardown stops only a
        // load; an expander still pending or running is cancelled in either case.
        if (status != PlaylistStatus.SAVING  &&  loader != null) {
            if (loader.isRunning()  ||  loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private static final String EXTRA_PLAYLIST_ID =  "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are matched against the full prefixed string, so an intent carrying only a
            // bare suffix such as action.LOAD matches no branch and is ignored.
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String pathToPlaylist = intent.getStringExtra(EXTRA_PATH);
                // A zero or negative value disables the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000L); // 24 hours in milliseconds
                // An empty or missing path skips loading and reports ERROR_LOADING through an
                // error broadcast, not through a not-loaded broadcast.
                if (pathToPlaylist == null  ||  "".equals(pathToPlaylist)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathToPlaylist, null);
                } else {
                    Playlist p = loadPlaylist(pathToPlaylist, maxAge);
                    // A cancel request, a cancelled loader or a cancelled expander all end in
                    // CANCELLED_LOADING.
                    if (cancelled
                    || (loader != null  &&  loader.isCancelled())
                    || (expander != null  &&  expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathToPlaylist, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent it = new Intent();
                                it.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                                it.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load replaces lastPlaylist, which
                                // EXPAND and SAVE then use.
                                lastPlaylist = p;
                                it.putExtra(EXTRA_PATH, pathToPlaylist);
                                it.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(it);
                            }
                        } else {
                            // A null result without a cancel carries the status that loadPlaylist
                            // left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                            // tell why loading failed.
                            Intent it = new Intent();
                            it.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            it.putExtra(EXTRA_STATUS, this.status.name());
                            it.putExtra(EXTRA_PATH, pathToPlaylist);
                            broadcastManager.sendBroadcast(it);
                        }
                    }
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                if (lastPlaylist != null) {
                    String pathToSavedPlaylist = null;
                    // The original id is kept because lastPlaylist is replaced by the expanded
                    // playlist later, and error broadcasts must name the playlist that was being
                    // expanded.
                    String playlistIdOfOriginalPlaylist = lastPlaylist.id;
                    // Absent resource extras default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four array ids.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
                    Playlist p = null;

                    pathToSavedPlaylist = intent.getStringExtra(EXTRA_PATH);
                    boolean saveAfterExpanding = false;
                    // A null path passes this test and may enable saving; savePlaylist then
                    // rejects the null path with ERROR_SAVING after the expansion has already been
                    // broadcast.
                    if (!"".equals(pathToSavedPlaylist)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                    }

                    // A cancel that arrived before this point stops the expand before any builder
                    // exists, and the return skips the checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    } else {
                        if (lastPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander =
                                new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesRes);
                                    String[] titles = resources.getStringArray(titlesRes);
                                    String[] descriptions = resources.getStringArray(descriptionsRes);
                                    String[] trackTypes = resources.getStringArray(trackTypesRes);

                                    // First set the arrays from the existing playlist
                                    this.expander.files = lastPlaylist.files;
                                    this.expander.titles = lastPlaylist.titles;
                                    this.expander.descriptions = lastPlaylist.descriptions;
                                    this.expander.trackTypes = lastPlaylist.trackTypes;

                                    // Then build the expanded playlist with the resource arrays
                                    p = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancel is checked before the result, so an expander cancelled during build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null  &&  this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdOfOriginalPlaylist);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives lastPlaylist before the assignment below replaces
                        // it, so it is passed the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(lastPlaylist);
                        if (p != null) {
                            Intent it = new Intent();
                            it.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = p;
                            it.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(it);
                        }
                        // Saving runs after the expanded broadcast, so receivers learn of the
                        // expansion before the save result arrives.
                        if (saveAfterExpanding) {
                            savePlaylist(p, pathToSavedPlaylist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdOfOriginalPlaylist);
                    }
                } else {
                    // Expanding with no loaded playlist fails, and the error broadcast carries
                    // neither a path nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                // Saves whatever lastPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String pathToSavedPlaylist = intent.getStringExtra(EXTRA_PATH);
                savePlaylist(lastPlaylist, pathToSavedPlaylist);
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancelling is handled in onStartCommand; nothing is left to do here.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent is delivered, before IntentService queues it, so
        // a cancel takes effect while the worker is still busy with an earlier intent instead of
        // waiting behind it.
        if (intent != null
        &&  (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is marked by setting its state directly, while the expander is
                // cancelled through its own method.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
