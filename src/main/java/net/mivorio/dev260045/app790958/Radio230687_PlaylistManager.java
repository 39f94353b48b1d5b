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
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and the status is mirrored into shared preferences so other
 * components can read it without a reference to this service.
 */
public class Radio230687_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast string starts with this prefix, and getActionPrefix exposes it so
     * callers can build matching actions.
     */
    private static final String ACTION_PREFIX =
            "net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // The default age (in milliseconds) used to determine if a file has grown too
    // stale to use. Currently this is set to 24 hours.
    private static final long DEFAULT_MAX_AGE  = 24 * 60 * 60 * 1000L;

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Holds the latest loaded Playlist until a request to load some other playlist is made
    private static Playlist loadedPlaylist = null;

    private static final String PREFS_NAME = "net.mivorio.dev260045.app790958" +
        ".Radio230687.PlaylistManager"; 
    private static final String PREF_STATUS = "STATUS";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    // Used to notify any BroadcastReceivers registered with this BroadcastManager
    private LocalBroadcastManager broadcastManager;

    public Radio230687_PlaylistManager() {
        super("Radio230687_PlaylistManager");
    }

    /**
     * Helper method to create an Intent for loading a playlist.
     *
     * @return An Intent that can be used to request the loading of a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio230687_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this helper accepts a
        // file of any age. An intent without this extra falls back to DEFAULT_MAX_AGE in
        // onHandleIntent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    /**
     * Intended as a helper to allow other classes to construct Intents that contain Actions
     * prefixed in the same way as the ones recognised by this IntentService.
     *
     * @return The common prefix used by Actions recognised by this IntentService.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale or missing file, or hits an
     * IOException. A cancel leaves the status as the caller set it; the other cases record
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the age is measured from the start of the load,
            // not its end.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // If required, check the age of the playlist against the age specified. Playlists
            // of any age are accepted if the maximum age is 0 or less.
            long age = now - playlistLoader.timestamp;
            // With the 24 hour default (86,400,000 ms), a file stamped 25 hours earlier has age
            // 90,000,000 and is STALE. A negative age, meaning a timestamp after now, is also
            // treated as stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Helper method used to read the status of this service through a ContextWrapper, so
     * the status can be read without having to get hold of a reference to this service.
     *
     * @param contextWrapper Used to obtain a valid SharedPreferences.
     * @return The status
     */
    static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored string must be the name of a PlaylistStatus constant, or valueOf throws.
            // setStatus only ever writes such names.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Receivers learn which failure happened from EXTRA_STATUS, so setStatus must run before this.
     * The filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to set the currently loaded playlist.
     * 
     * @param loadedPlaylist The playlist to hold.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio230687_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }


    /**
     * A null playlist or a null or empty filename counts as a failed save. It is reported with
     * ERROR_SAVING and an error broadcast, the same as an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                // Broadcast the saved playlist name
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Helper method to set the stored status.
     *
     * This is done here, so that non-activity threads can read the current state. This information
     * is stored in shared preferences.
     *
     * @param status The status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, then persisted. commit() writes synchronously, so
        // readStoredStatus elsewhere sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Helper method to retrieve the currently loaded/expanded playlist.
     *
     * This is returned by reference - Not a deep copy.
     *
     * @return The loaded playlist (can be null).
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Helper method to determine if a playlist is being expanded.
     *
     * @param contextWrapper Used to obtain a valid SharedPreferences.
     * @return {@code true} if expanding, {@code false} otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to determine if a playlist is loading or being expanded.
     *
     * @param contextWrapper Used to obtain a valid SharedPreferences.
     * @return {@code true} if loading or expanding, {@code false} otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Helper method to determine if a playlist is saving or being expanded.
     *
     * @param contextWrapper Used to obtain a valid SharedPreferences.
     * @return {@code true} if saving or expanding, {@code false} otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Used to send the results of this service to local receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is not marked cancelled, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the intent has no max age extra, the 24 hour default applies.
                // createLoadIntent always passes 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // cancelled is set on the main thread by onStartCommand and read here on the
                    // worker thread; volatile makes the write visible. The shown code never sets
                    // it back to false, so later loads and expands handled by this instance also
                    // take the cancelled path.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // If cancelled, get rid of the loaded playlist
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast the cancelled playlist filename
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast the loaded playlist
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is static and is replaced only on a successful load. A
                        // failed or stale load keeps the previous playlist.
                        loadedPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                if (playlist == null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcast that the playlist was not loaded
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                Playlist expandedPlaylist = null;
                // Expanding works on the static loadedPlaylist, so a load or setLoadedPlaylist
                // must come first. Otherwise ERROR_EXPANDING is broadcast with no id.
                playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist. Callers must
                    // therefore pass all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A null filename still requests
                    // a save, which savePlaylist then reports as ERROR_SAVING.
                    boolean savePlaylist = ("".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        // If cancelled, get rid of the loaded playlist
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast the cancelled playlist ID
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = playlist.description;
                                builder.genre = playlist.genre;
                                builder.author = playlist.author;
                                builder.imageUrl = playlist.imageUrl;
                                expandedPlaylist = builder.
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder can be cancelled from onStartCommand while addTracks runs. In
                    // that case the partial result is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled, so get rid of the loaded playlist
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast the cancelled playlist ID
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // Broadcast the expanded playlist
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE or ACTION_EXPAND works on the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast the error - The playlist filename isn't known here
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no loaded playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null loadedPlaylist or filename makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel doesn't need anything here, handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. Cancel therefore
            // takes effect at once, not after the job that is running. The cancel intent is still
            // queued by super and ignored in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Requests queued behind the current one are dropped once the service is
                // destroyed.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
