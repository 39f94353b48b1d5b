/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast (loaded, not loaded, expanded, saved or error).
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * helpers can query progress from other components through a context. The static currentPlaylist
 * ties the actions together: load and expand replace it, and expand and save read it, so an expand
 * needs an earlier load or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, which sets flags and cancels the active loader or builder; the worker checks these after
 * its long steps.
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

import net.mivorio.dev260045.app790958.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app790958.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app790958.Playlist.PlaylistLoader.LoadState;

public class Radio230536_PlaylistManager extends IntentService {

    /**
     * Static, so one playlist is shared by every caller in the process and outlives a single
     * service instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The three volatile fields below are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    /**
     * Mirrors the last value written to the "STATUS" preference; broadcastError sends this field,
     * so callers set it before reporting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio230536_PlaylistManager() {
        super("Radio230536_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted. An intent without this extra gets 86400000 ms (24 h) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.action.LOAD", null, context, Radio230536_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Action and broadcast names share this prefix; extra keys use a different prefix without
     * "Radio230536.".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.";
    }

    /**
     * Returns null on every failure path and sets the matching status, except on cancellation. On
     * success it sets FRESH, notifies AudioService and leaves publishing to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        try {
            if (loader != null) {
                // The time is taken before load, so load time is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation returns null without changing the status; onHandleIntent checks
                // for cancellation itself afterwards.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example with maxAgeMillis 86400000: a timestamp 25 h old gives age 90000000,
                // which is larger, so the result is STALE. A timestamp later than now gives a
                // negative age, which also counts as stale.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, with mode 0 (private).
     * Returns UNKNOWN when nothing has been stored. valueOf throws if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle their
     * absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
     * loader is replaced by one that wraps the playlist, and the SAVING status keeps onDestroy
     * from cancelling it.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(expandedPlaylist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus right after this call already sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three static checks read the persisted status, so they work without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left to finish while status is SAVING; any other running or pending loader,
        // and any active builder, is cancelled as the service stops.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
                // A missing extra falls back to 24 h (86400000 ms); createLoadIntent always sends
                // 0.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a CANCEL can arrive on the main thread while
                    // load runs. loadPlaylist returns null on cancellation without a status, so
                    // CANCELLED_LOADING is set here.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without any file
                    // access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Local snapshot, so the whole expand works on one playlist even if the static is
                // replaced meanwhile.
                Playlist expandMe = currentPlaylist;
                if (expandMe != null) {
                    String mediaServerId = expandMe.id;
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING flag; a null
                    // filename passes here but savePlaylist rejects it.
                    boolean save = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandMe.id);
                    } else
                        if (expandMe != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistBuilder(expandMe.id, expandMe.folder);
                                if (expander != null) {
                                    String paths[] = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titleResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The builder is seeded with the current playlist's lists
                                    // before addTracks applies the four resource arrays, so the
                                    // result starts from the existing tracks.
                                    expander.files = expandMe.files;
                                    expander.titles = expandMe.titles;
                                    expander.descriptions = expandMe.descriptions;
                                    expander.trackTypes = expandMe.trackTypes;
                                    newPlaylist = expander.addTracks(paths, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    // CANCELLED_EXPANDING at this point means the early cancel branch already
                    // broadcast the error, so nothing is sent twice.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before building was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mediaServerId);
                    } else
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandMe);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast; savePlaylist then moves the status to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, mediaServerId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when the intent is handled; a null playlist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    /**
     * Runs on the main thread and can act while onHandleIntent is busy on the worker thread.
     * CANCEL sets the flag, cancels the active loader and builder, and calls stopSelf. The intent
     * is still passed to super, so it is queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790958.Radio230536.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
