/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread, one request at a time. A load reads a file through Playlist.PlaylistLoader, refuses it
 * when it is older than a maximum age, and keeps the result in the static lastPlaylist. An expand
 * rebuilds that kept playlist with extra tracks from string-array resources, and a save writes it
 * to a file, so a load (or setLastPlaylist) has to come before either. Every step records a
 * PlaylistStatus in private shared preferences, which the static helpers read from any context,
 * and each outcome goes out as a local broadcast.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */

public class Radio230645_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched by onHandleIntent; CANCEL is acted on earlier, in onStartCommand
     * on the main thread, so it can interrupt a request that is already running.
     */
    private static final String ACTION_LOAD   = "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts; NOT_LOADED and ERROR carry the status name under EXTRA_STATUS so a
     * receiver can tell, for example, STALE from NOT_FOUND or CANCELLED_LOADING.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
      "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED =
      "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
      "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
      "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
      "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Radio230645 segment, so unlike the action names they do
     * not start with actionPrefix.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
      "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
  "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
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
    /**
     * Every request and broadcast action name above starts with this prefix, which receivers can
     * use to recognise this service's actions.
     */
    private static final String actionPrefix            = "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager.";
    private static final String PREFS_NAME              = "net.mivorio.dev260045.app790958.Radio230645.PlaylistManager";

    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; the broadcasts report this field,
     * while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single request and a single service instance within the process; set
     * by a successful load or expand and by setLastPlaylist, read by expand and save.
     */
    private static Playlist lastPlaylist;
    /**
     * Obtained in onCreate, which runs before any intent is handled, so every send below can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent which you can send to this service with {@link #startService(Intent)} to load a playlist.
     *
     * @param context   context to create intent with
     * @param filename  what file to load the playlist from
     * @return          that intent which you can send
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the stale check in loadPlaylist, whereas a load intent without
        // this extra gets a one-day limit in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio230645_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets receivers match this service's action names without copying the constant.
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Loads a playlist from a file and stores the status in the shared preferences.
     *
     * @param   filename            filename to load playlist from
     * @param   maxAgeMilliSecs     the maximum age (in milli-seconds) that the most recently saved
     *                              copy of the playlist can be before it becomes "stale" (and will
     *                              not be loaded). If <i>maxAgeMilliSecs</i> is greater than
     *                              {@code 0} and the age of the playlist falls outside the range
     *                              [0, <i>maxAgeMilliSecs</i>], the playlist is not loaded and
     *                              {@link PlaylistStatus#STALE} is set.
     * @return                      the playlist, or {@code null} if it is stale, loading was
     *                              cancelled or it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist ret = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (null != playlistFile) {
            try {
                // Taken before loading so the time spent reading the file is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // loading cancelled or aborted?
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // A cancelled load returns null without changing the status, so it stays
                    // LOADING and onHandleIntent then reports CANCELLED_LOADING.
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return ret;
                }

                // With the default limit of 86,400,000 ms and a timestamp two days old, age is
                // 172,800,000, so the playlist is stale; a timestamp in the future gives a
                // negative age and is stale too.
                long age = (now - playlistFile.timestamp);
                if ((maxAgeMilliSecs > 0) &&
                  ((age < 0) || (age > maxAgeMilliSecs))) {
                    // too old
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Only this path returns a playlist; every other path leaves ret null, which
                    // onHandleIntent turns into a NOT_LOADED broadcast carrying the status set
                    // here.
                    ret = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Push the playlist back to the AudioService.

                    AudioService.onPlaylistLoaded(ret);

                    return ret;
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this handler must stay before the
                // general one or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context, not just from this
     * service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
          contextWrapper.getSharedPreferences(
            PREFS_NAME,
            MODE_PRIVATE);
        // A missing key gives UNKNOWN; valueOf throws IllegalArgumentException if the stored
        // string is not a PlaylistStatus constant name.
        if ((null != prefs) && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Reports the current status with whichever of the file name and playlist id are known; null
     * ones are left out of the intent, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(ACTION_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    static void setLastPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }

    /**
     * Writes a playlist through a PlaylistLoader wrapping it; a null playlist or a null or empty
     * file name fails at once with ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if ((null == pl) ||
          (null == filename) ||
           ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before the write starts so that onDestroy, which skips cancelling
        // while saving, lets the write finish.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(pl);
        if (null == playlistFile) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the in-memory status and the persisted copy that readStatus and the static
     * helpers see.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;

        SharedPreferences prefs =
          getSharedPreferences(
            PREFS_NAME,
            MODE_PRIVATE);
        if (null == prefs) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("STATUS", stat.name());
            // commit writes synchronously, so a readStatus call made right afterwards already sees
            // the new value.
            editor.commit();
        }
    }

    public Radio230645_PlaylistManager() {
        super("Radio230645_PlaylistManager");
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read the persisted status, so they can be called without a reference to a
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((PlaylistStatus.LOADING == status) ||
          (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == status) ||
          (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager =
          LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load and an unfinished expansion when the service is torn down,
        // but leaves the loader alone while a save is in progress.
        if ((PlaylistStatus.SAVING != status) &&
          (null != playlistFile) &&
          (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((null != playlistExpander) &&
          (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0, which disables it.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                  (1000L * 60L * 60L * 24L));
                Playlist loadedPlaylist;
                if ((null != filename) && !("".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, because a cancel from onStartCommand can
                // arrive while the file is being read; this outcome takes precedence over both
                // loaded and not-loaded results.
                if (cancelled ||
                  ((null != playlistFile) && playlistFile.isCancelled()) ||
                  ((null != playlistExpander) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null != loadedPlaylist) {
                    if (null != loadedPlaylist) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver that reacts by
                        // sending EXPAND finds this playlist in lastPlaylist.
                        lastPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                          loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                else {
                    // Reached for stale, missing or unreadable files; the status extra says which.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);

                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // Taken once into a local so the whole expansion works on one playlist even if
                // lastPlaylist is replaced meanwhile.
                final Playlist justLoaded = lastPlaylist;
                String playlistId;
                if (null != justLoaded) {
                    playlistId = justLoaded.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The ids default to 0 when absent; the caller must pass real string-array ids,
                // because getStringArray throws Resources.NotFoundException for an unknown id.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null file name passes this test, so save-after-expanding can be requested and
                // then ends in ERROR_SAVING inside savePlaylist.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
// Any break out of this block leaves expandedPlaylist null, which the code after it reports as
// ERROR_EXPANDING.
try_again:
                {
                    // Checks the flag set by onStartCommand before any expansion work starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    Resources resources = null;
                    if (null != justLoaded) {
                        resources = getResources();
                    } else {
                        break try_again;
                    }
                    if (null != resources) {
                        playlistExpander =
                          new Playlist.PlaylistBuilder(justLoaded.id,
                            justLoaded.title);
                    } else {
                        break try_again;
                    }

                    if (null == playlistExpander) {
                        break try_again;
                    }

                    String[] files =
                      resources.getStringArray(filesResourceId);
                    String[] titles =
                      resources.getStringArray(titlesResourceId);
                    String[] descriptions =
                      resources.getStringArray(descriptionsResourceId);
                    String[] trackTypes =
                      resources.getStringArray(trackTypesResourceId);

                    // The builder receives only id and title in its constructor, so the remaining
                    // fields are copied over from the loaded playlist before the resource tracks
                    // are added.
                    playlistExpander.name =
                      justLoaded.name;
                    playlistExpander.type =
                      justLoaded.type;
                    playlistExpander.description =
                      justLoaded.description;
                    playlistExpander.files =
                      justLoaded.files;
                    expandedPlaylist = playlistExpander
                      .addTracks(files, titles, descriptions, trackTypes)
                      .build();
                }

                // cancel() from onStartCommand or onDestroy can interrupt addTracks or build, so
                // this is checked before the result is used.
                if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Push the playlist back to the AudioService.

                    AudioService.onPlaylistExpanded(justLoaded);

                    if (null != expandedPlaylist) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the loaded playlist, so a later SAVE or EXPAND works on the
                        // expanded one.
                        lastPlaylist = expandedPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                          expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Runs only after the EXPANDED broadcast has been sent, and moves the status
                    // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds; when nothing has been loaded it is null and
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist,
                  intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be busy with an earlier intent, so the
            // volatile flags and the loader and builder are cancelled directly rather than through
            // the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The intent, CANCEL included, is still passed on and queued; onHandleIntent does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
