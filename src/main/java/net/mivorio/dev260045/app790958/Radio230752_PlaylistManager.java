/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * the action of each Intent picks the branch in onHandleIntent. A load fills the static
 * currentPlaylist. An expand builds a larger playlist from that one using string-array resources.
 * A save writes a playlist to a file, either on request or right after expanding. Every step
 * records its PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * status helpers can report progress from any context, and each outcome is sent as a
 * LocalBroadcastManager broadcast carrying a filename, a playlist id or the status. Cancellation
 * arrives through onStartCommand on the main thread and reaches the running job through the
 * volatile loader and expander fields.
 */
package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves a playlist. Parameters
 * are sent using Intents.
 */
public class Radio230752_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, before any Intent is handled, so every broadcast sent from the worker
     * branches can rely on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * callers of getCurrentPlaylist and setCurrentPlaylist; the expand branch reads it as its
     * source.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the running load, and also the one savePlaylist creates for writing;
     * volatile because the main thread marks it cancelled while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the running expansion, kept in a field so a cancel on the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name,
     * so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when an ACTION_CANCEL Intent arrives; the load branch checks it after loading and the
     * expand branch checks it before expanding.
     */
    private volatile boolean cancelled;

    public Radio230752_PlaylistManager() {
        // The string passed to IntentService names its worker thread.
        super("Radio230752_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service context is only usable
        // once onCreate runs.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is only flagged when the status is not SAVING, because savePlaylist stores
        // its writer in the same field and a pending or running save is left to finish.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds an explicit Intent for this service; a max age of 0 turns off the staleness check in
     * loadPlaylist, so a file of any age loads.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio230752_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the Intent is queued for the worker, so a cancel
            // takes effect at once even while an earlier job is still inside onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null){
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        // Calling super keeps the normal IntentService queuing, so a cancel Intent also reaches
        // onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An Intent without this extra gets a one-day limit; a value of 0 or less disables
                // the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested first because a cancelled load also returns null and
                    // leaves the status at LOADING; testing null first would report a cancel as
                    // not loaded with that LOADING status.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Sorry, could not load playlist from filename.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left. That is STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    } else {
                        // Stored before the broadcast so that receivers calling getCurrentPlaylist
                        // see the playlist that was just loaded.
                        currentPlaylist = playlist;
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist changes the field meanwhile.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename rules out saving here; a null filename with the flag set
                // still calls savePlaylist, which then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                // A cancel that arrived before this job started stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    playlist = expand(source, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                // Checked before the null test, so a cancelled builder is reported as
                // CANCELLED_EXPANDING whatever expand returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);
                }
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before broadcasting so receivers reading getCurrentPlaylist get the
                // expanded playlist whose id is sent.
                currentPlaylist = playlist;
                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(result);

                // Saving follows the EXPANDED broadcast, so listeners see the expansion first and
                // then either a SAVED or an ERROR broadcast.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here, and so may the filename; savePlaylist then
                // sets ERROR_SAVING and broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do. But onStartCommand() does, regardless whether calls onHandleIntent().
            }
        }
    }

    /**
     * Writes the status to the field and to shared preferences under STATUS; commit writes
     * synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it returns the last value written
     * by setStatus, which stays in place after the service stops.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Loads a playlist file into a {@link Playlist}. Returns null if the file cannot be read,
     * is older than <code>maxAgeMillis</code> (when positive), or loading was cancelled.
     *
     * @param filename
     * @param maxAgeMillis
     * @return
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // The loader is stored in the field before loading starts so a cancel from the main thread
        // can flag it mid-load.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long before = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status. A failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the moment just before loading. Example: with the
                    // default limit of 86,400,000 ms, a file timestamp 90,000,000 ms before that
                    // moment gives STALE, and a timestamp in the future gives a negative age,
                    // which is STALE too.
                    long age = before - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first; a missing file then maps to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus((PlaylistStatus.ERROR_LOADING));
            }
        }
        return playlist;
    }

    /**
     * Expands the given playlist with the tracks listed in the given string-array resources.
     *
     * @return
     */
    private Playlist expand(Playlist source, int filesResId, int titlesResId, int descriptionsResId,
                            int trackTypesResId) {
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // Stored in the field so onStartCommand or onDestroy can cancel it while tracks are added.
        expander = new Playlist.PlaylistBuilder(source.id, source.name);
        if (expander == null) {
            return null;
        }
        // The four resource ids come from the Intent extras and default to 0 when an extra is
        // absent.
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        // The result keeps the source's id and name from the constructor and copies its
        // description, image, author and info before the tracks are added and the playlist is
        // built.
        Playlist.PlaylistBuilder builder = expander;
        builder.description = source.description;
        builder.image = source.image;
        builder.author = source.author;
        builder.info = source.info;
        return builder.addTracks(files, titles, descriptions, trackTypes).build();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Missing input is reported as ERROR_SAVING with a broadcast rather than thrown to the
        // caller.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field for the writer is what the SAVING test in onDestroy depends
            // on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is set before the broadcast, which carries only the filename.
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends the current status name together with the filename or playlist id when they are
     * non-null, so each caller sets the matching status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true iff the playlist is known to be loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Reads the persisted value, so it answers even when no instance of the service is
        // running.
        PlaylistStatus status = Radio230752_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true iff the playlist is known to be saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = Radio230752_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true iff the playlist is known to be expanding external resources.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = Radio230752_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The action and broadcast names below all start with this prefix, and it is public so other
     * components can build matching names.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790958.Radio230752.PlaylistManager.";
    }

    // Extras use a different prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790958.PlaylistManager.";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * One day in milliseconds, used when a load Intent carries no max age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Preferences file and key that setStatus writes and readStatus reads.
     */
    public static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app790958.Radio230752.PlaylistManager";
    public static final String STATUS = "STATUS";

}
