/*
 * Runs playlist work on a background worker thread: loading a saved playlist, expanding the
 * current one with tracks from string-array resources, and saving it to a file. Each request
 * arrives as an intent handled serially in onHandleIntent. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static helpers can read progress from
 * any component. Results go out as local broadcasts. The static currentPlaylist links the steps: a
 * load sets it, an expand reads and replaces it, and a save writes it out. CANCEL is caught in
 * onStartCommand so it can interrupt work already running.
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
 * Loads, expands and saves playlists on a background thread.
 */
public class Radio230599_PlaylistManager extends IntentService {
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through updateStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String INTENT_ACTION_PREFIX = "net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.";
    public static final String PREF_KEY_PREFIX = "net.mivorio.dev260045.app790958.Radio230599.PlaylistManager";
	public static final String ACTION_PREFIX = "net.mivorio.dev260045.app790958.";

    /**
     * Key under which the status enum name is stored, inside the preferences file named
     * PREF_KEY_PREFIX.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    public static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    public static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    /**
     * Built from ACTION_PREFIX, not INTENT_ACTION_PREFIX, so extra keys have a different prefix
     * from action and broadcast names.
     */
    public static final String INTENT_EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager.extra.";
    public static final String INTENT_BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String INTENT_BROADCAST_ERROR = INTENT_BROADCAST_PREFIX + "ERROR";
    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    public static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    /**
     * Age limit for a loaded playlist. A value of 0 or less turns the staleness check off. When
     * the extra is absent, onHandleIntent uses one day.
     */
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives any one service instance and is shared with the static getter and
     * setter below.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These three are volatile because onStartCommand and onDestroy set them on the main thread
     * while the worker thread reads them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set, nothing shown resets it, so every intent this instance handles afterwards takes
     * its cancelled path.
     */
    private volatile boolean cancelled = false;

    /**
     * Returns null when loading fails, is cancelled, finds no file or finds a stale file, after
     * setting the matching status. A cancel without failure leaves the status at LOADING. The
     * playlist is published to AudioService only when it is fresh.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed() || loader.isCancelled()) {
                    if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                final long age = now - loader.timestamp;
                // Example: with a one-day limit of 86400000 ms, a file stamped 90000000 ms ago is
                // STALE. A negative age, meaning the stamp is later than now, is also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PREF_KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Radio230599_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio230599_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist saved in the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context,
                Radio230599_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);    // Never stale
        return intent;
    }

    public static String getIntentActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every handler and broadcastError send through it, and onCreate
        // runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saver made by savePlaylist, so it is not marked
        // cancelled while the status is SAVING. The expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (INTENT_ACTION_LOAD.equals(action)) {
            // Set first, so isLoading reports true for the whole load.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A null or empty filename skips loading and is reported as ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel from any source (flag, loader or expander) overrides the result and is
                // reported as CANCELLED_LOADING through the error broadcast.
                if (!cancelled &&
                        ((loader == null || !loader.isCancelled()) &&
                                (expander == null || !expander.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent successIntent = new Intent();
                            successIntent.setAction(Radio230599_PlaylistManager.INTENT_BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            successIntent.putExtra(Radio230599_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
                            successIntent.putExtra(Radio230599_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        final Intent failureIntent = new Intent();
                        failureIntent.setAction(Radio230599_PlaylistManager.INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        failureIntent.putExtra(Radio230599_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
                        failureIntent.putExtra(Radio230599_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failureIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (INTENT_ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // A local snapshot that shadows the static field, so a setCurrentPlaylist call made
            // during expansion does not change the playlist being built on.
            final Playlist currentPlaylist = Radio230599_PlaylistManager.currentPlaylist;
            String playlistId = null;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;

                // A missing resource id extra defaults to 0.
                final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // A null filename passes the empty check, and savePlaylist later turns it into
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Checked before building, so a cancel that came earlier skips the resource reads
                // entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {

                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Seeds the builder with the current playlist's arrays before
                                // addTracks gets the four resource arrays.
                                expander.files = currentPlaylist.files;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.titles = currentPlaylist.titles;
                                expander.trackTypes = currentPlaylist.trackTypes;

                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrives during build wins over any result the build produced.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // Gets the snapshot from before expansion. The static field is replaced with
                    // expandedPlaylist only just below.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent successIntent = new Intent();
                        successIntent.setAction(Radio230599_PlaylistManager.INTENT_BROADCAST_PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio230599_PlaylistManager.currentPlaylist = expandedPlaylist;
                        successIntent.putExtra(Radio230599_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                    // Runs on the same worker thread after the EXPANDED broadcast, so the status
                    // then moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (INTENT_ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever is in the static currentPlaylist. A null playlist or filename becomes
            // ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(INTENT_EXTRA_FILENAME));
        } else if (INTENT_ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Reports the current status field, so callers must call updateStatus first. Filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent failureIntent = new Intent();
        failureIntent.setAction(INTENT_BROADCAST_ERROR);
        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failureIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null)
            failureIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        if (playlistId != null)
            failureIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(failureIntent);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Kept in the shared loader field, so onStartCommand can mark it cancelled and onDestroy
        // can tell that it is a save by checking the SAVING status.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED and its broadcast follow only when save returns without an IOException.
                updateStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction(Radio230599_PlaylistManager.INTENT_BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Radio230599_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so readStatus in another component sees the new
     * value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREF_KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect at
     * once, instead of waiting behind the intent the worker is handling. The CANCEL intent is
     * still queued afterwards, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the stored status, so it works even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return {@code true} if the stored status is loading or expanding, {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING. SAVED and ERROR_SAVING both give false.
     */
    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
