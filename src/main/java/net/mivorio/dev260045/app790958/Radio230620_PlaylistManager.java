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
 * A background service that manages loading, expanding, and saving playlists in background thread.
 * Steps (which can be done together or separately depending on intent action):
 *
 * - (1) Load playlist from a local file.
 * - (2) Expand playlist based on data in string array resources.
 * - (3) Save playlist to a local file.
 *
 * Playlist statuses are stored in shared preferences and can be read with getStatus(context).
 */
public class Radio230620_PlaylistManager extends IntentService {

    /** Intent action to load a playlist. */
    public static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.action.LOAD";

    /** Intent action to expand the current playlist. */
    public static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.action.EXPAND";

    /** Intent action to save the current playlist. */
    public static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.action.SAVE";

    /** Intent action to cancel loading/expanding/saving of a playlist. */
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.action.CANCEL";

    /** Intent extra argument with the playlist filename. */
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";

    /** Intent extra argument with the playlist ID. */
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra argument with the maximum age of a playlist in milliseconds. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra argument with a resource ID for an array of filenames. */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";

    /** Intent extra argument with a resource ID for an array of song titles. */
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent extra argument with a resource ID for an array of song descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent extra argument with a resource ID for an array of track type strings. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra argument with a flag to determine if the playlist should be saved after expanding. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus name on the not-loaded and error broadcasts. Read it with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";

    /** Action broadcast by this service when loading fails. */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Action broadcast by this service when loading succeeds. */
    public static final  String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Action broadcast by this service when playlist is saved. */
    public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Action broadcast by this service when playlist is expanded. */
    public static final  String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Action broadcast by this service when loading/saving/expanding fails. */
    public static final  String ACTION_ERROR = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.ERROR";

    /**
     * The status is persisted here so other components can read it through getStatus even while
     * this service is not running.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager";

    static final String PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. The cancelled flag is never cleared, so it
     * stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled; // set when a cancel request arrives
    private volatile Playlist.PlaylistLoader loader; // used to load or save playlists
    private volatile Playlist.PlaylistBuilder expander; // used to expand playlists


    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // used to report progress and error messages

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name no longer matches a PlaylistStatus constant, so renaming a constant breaks
     * previously saved statuses.
     */
    static PlaylistStatus getStatus(final ContextWrapper con) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = con.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if(sp != null && sp.contains(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS)) {
            return PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS, defaultStatus.name()));
        }
        return defaultStatus;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper con) {
        final PlaylistStatus status = getStatus(con);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper con) {
        return getStatus(con) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper con) {
        final PlaylistStatus status = getStatus(con);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This is static, so it survives the service being destroyed. Load and expand replace it
     * before they broadcast, so receivers see the new playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

    private static Playlist currentPlaylist;


    private LocalBroadcastManager broadcastManager;

    /**
     * Initializes this service.
     */
    public Radio230620_PlaylistManager() {
        super("Radio230620_PlaylistManager");
    }

    /**
     * Returns an intent that can be used to load a playlist.
     *
     * @param context The context that will be used to construct the Intent.
     *
     * @param filename The filename for the playlist.
     *
     * @return An Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the age check in loadPlaylist, so the file is accepted however
        // old it is.
        final Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio230620_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Strips the trailing "action.LOAD" and keeps the shared "...Radio230620.PlaylistManager."
     * prefix. All broadcast actions start with this prefix, but the EXTRA_ names do not.
     */
    public static String getActionPrefix() {
        return ACTION_LOAD_PLAYLIST.substring(0, ACTION_LOAD_PLAYLIST.length() - "action.LOAD".length());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }


    /**
     * Cancels loading/expanding if possible.
     *
     * @param intent The value passed to {@link android.content.Context#startService}.
     * @param flags Additional data about this start request. Currently either
     * 0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     * start.
     *
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.  It may be one of the
     * constants associated with the {@link #START_CONTINUATION_MASK} bits.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel has to be handled here. onHandleIntent processes intents one at a time on the
        // worker thread, so a queued cancel would only run after the current job finishes.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles loading, expanding, and saving playlists.
     *
     * @param intent Intent that was passed to {@link android.content.Context#startService}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio230620_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent the default is one day: 24 * 60 * 60 * 1000 = 86400000
                // ms.
                final long maxAgeMillisecs = intent.getLongExtra(Radio230620_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips the loader entirely and reports ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A playlist that was read successfully is still discarded if any cancel flag
                    // was raised during the load.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // playlist is stale, missing or could not be read
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                final Playlist initialPlaylist = getCurrentPlaylist();

                if(initialPlaylist != null) {

                    final String playlistID = initialPlaylist.id;
                    // A missing resource extra leaves ID 0. Resources.getStringArray rejects that
                    // with Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(Radio230620_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(Radio230620_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    } else if(initialPlaylist != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            // The builder starts from the current playlist's id and name. The
                            // following lines copy the remaining metadata, including lastModified,
                            // so an expanded playlist keeps the age of the file it came from.
                            expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.name);
                            if(expander != null) {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                expander.description = initialPlaylist.description;
                                expander.source = initialPlaylist.source;
                                expander.extensionNumber = initialPlaylist.extensionNumber;
                                expander.lastModified = initialPlaylist.lastModified;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked after build because a cancel from onStartCommand can stop
                    // the builder partway through addTracks.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    } else if(expander != null && expander.isCancelled()) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if(playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion,
                            // because currentPlaylist is replaced only afterwards.
                            AudioService.onPlaylistExpanded(initialPlaylist);
                            if(playlist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist; // the expanded playlist becomes the current one
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs on the same worker thread after the expanded
                            // broadcast, so status moves on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            if(doSave) {
                               savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING plus an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Saves a playlist to a local file.
     *
     * @param playlist The loaded playlist.
     *
     * @param filename The local filename of the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Only the success path returns early. Every other path, including an IOException, falls
        // through to ERROR_SAVING.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader makes a later cancel target this save. onDestroy skips
            // cancelling while status is SAVING so the write can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Loads a playlist from a local file.
     *
     * @param filename The local filename of the playlist.
     *
     * @param maxAgeMillisecs The maximum age of the playlist in milliseconds.
     * If this is greater than zero and the age of the playlist is less than zero or greater than this number,
     * then status will be set to {@link PlaylistStatus#STALE}, and a null playlist will be returned.
     *
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading so that time spent reading does not add to the
                // age. With maxAge 86400000 and a file modified 90000000 ms earlier, the age
                // exceeds the limit and the result is STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null without changing the status, which stays LOADING.
                // A failed one sets ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAge = now - loader.timestamp;
                    // A negative age, meaning lastModified lies in the future, also counts as
                    // STALE whenever maxAge is greater than 0.
                    if(maxAgeMillisecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Cleans up on destroy.
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is left running so that destroying the service does not
        // interrupt the file write.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The status is stored with commit, which writes synchronously, so it is in shared preferences
     * before the broadcast that usually follows it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra reflects the last setStatus call, so callers must set the status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent loadErrorIntent = new Intent();
        loadErrorIntent.setAction(ACTION_ERROR);
        loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            loadErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(loadErrorIntent);
    }
}
