/*
 * Runs playlist jobs on one background worker as an IntentService: LOAD reads a playlist file and
 * keeps it only if it is fresh enough, EXPAND appends tracks from string-array resources to the
 * current playlist, and SAVE writes the current playlist to a file. Each job records its progress
 * in a PlaylistStatus that is held in a field and copied into private SharedPreferences, so the
 * static readStatus helpers can query it without a service instance. Results reach listeners as
 * local broadcasts carrying filename, status or playlist id extras. The loaded or expanded
 * playlist is kept in a static field. A CANCEL intent is handled as soon as it arrives, not behind
 * queued jobs, and stops the running loader or builder.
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

public class Radio230613_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save puts a new loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Last status set through setStatus; broadcastError and the not-loaded broadcast report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a CANCEL intent it stays true for this service instance; while it is true, LOAD
     * reports CANCELLED_LOADING and EXPAND returns early.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives the service instance; LOAD and EXPAND replace it and SAVE
     * writes it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Radio230613_PlaylistManager() {
        super("Radio230613_PlaylistManager");
    }

    /**
     * Common start of action and broadcast names, for example getPrefix() + "action.LOAD".
     */
    public static String getPrefix() {
        return "net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status saved by setStatus from the same preferences file and key; with no STATUS
     * key it gives UNKNOWN, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "net.mivorio.dev260045.app790958.Radio230613.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String s2 = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(s2);
        }
        return s;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio230613_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null,
                context, Radio230613_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this
        // extra gets the one-day default in onHandleIntent.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it is fresh. Otherwise the result is null and status is STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader reports cancellation, the status set by the
     * caller is left as it is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field rather than a local, so a CANCEL or onDestroy on the main thread can
        // mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before the load, so the computed age leaves out the time spent
                // reading the file.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // Example with the default 86,400,000 ms: a timestamp 90,000,000 ms old gives
                    // STALE; a timestamp later than now (negative age) is also STALE; maxAgeMillis
                    // 0 accepts any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService; the caller still
                        // decides whether to publish it as currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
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
        }
        return result;
    }

    /**
     * Sends the common failure broadcast; receivers tell the cause from the status extra, which
     * holds the most recently set status, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name fails before any loader is made, giving ERROR_SAVING and an error
        // broadcast with whatever filename was passed.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field like a load; onDestroy does not cancel it while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is recorded before the broadcast, so a receiver that calls readStatus
                    // sees the final status.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates both the field, used by broadcasts from this instance, and the preferences copy read
     * by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "net.mivorio.dev260045.app790958.Radio230613.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit(); // Make sure the status value gets saved here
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
        // A save in progress is left to finish; only a pending or running load is stopped, by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding answers true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age defaults to 24*60*60*1000 = 86,400,000 ms, one
                // day.
                long maxAgeMS = intent.getLongExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation is checked after loading, by the CANCEL flag, the loader state
                    // or a builder left from an earlier EXPAND, and it wins over any loaded
                    // result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means STALE, NOT_FOUND or ERROR_LOADING, carried in the
                        // status extra of a broadcast separate from the error one.
                        if (playlist == null) {
                            Intent i = new Intent();
                            i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(i);

                        } else if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            i.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    Playlist playlist = null;
                    Playlist playlist2 = null;

                    final String _playlistId = basePlaylist.id;

                    // Each resource id defaults to 0 when absent; the four arrays are read and
                    // appended together.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test and then ends in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that has already arrived stops the job before the builder is made;
                    // the return skips the result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (builder != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder is given the base playlist's arrays, so addTracks
                                // appends the resource entries after the existing tracks.
                                builder.files = basePlaylist.files;
                                builder.titles = basePlaylist.titles;
                                builder.descriptions = basePlaylist.descriptions;
                                builder.trackTypes = basePlaylist.trackTypes;
                                playlist2 = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during building is reported even if build produced a playlist,
                    // and currentPlaylist then stays the base playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _playlistId);
                    } else if (playlist2 != null) {
                        playlist = playlist2;
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, not the expanded one, before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // The save runs on the same worker after the expanded broadcast, moving
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, _playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless savePlaylist rejects
                // its inputs.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread when the intent arrives, before the base class queues
            // it, so a CANCEL reaches the running job at once instead of waiting behind it.
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the loader and builder.
                stopSelf();
            }
        }
        // The CANCEL intent is passed to the base class too; in onHandleIntent it matches none of
        // the handled actions.
        return super.onStartCommand(intent, flags, startId);
    }

}
