/*
 * Runs playlist work (load from a file, expand with tracks from string-array resources, save to a
 * file) one intent at a time on the IntentService worker thread, and reports each outcome as a
 * local broadcast. Loads and expands store their result in the static currentPlaylist, which a
 * later expand or save reads, so callers usually send load, then expand, then optionally save.
 * Every step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll it through the static getters. A cancel intent is handled in onStartCommand
 * before queueing and sets flags that the worker checks after loading or building.
 */
package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio230694_PlaylistManager extends IntentService {

  /**
   * Replaced by each load and each save; written on the worker thread and read by onStartCommand
   * and onDestroy, which run on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Only ever set to true, by a cancel request, so every later load or expand handled by this
   * service instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Last status set through setStatus; its name is sent in error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives this service instance while the process lives; expand and save read it,
   * and a successful load or expand replaces it.
   */
  private static Playlist currentPlaylist;

  private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.";
  private static final String ACTION_LOAD_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
  public  static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PLAYLIST_MANAGER_PREFIX + "ERROR";

  private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_ERROR_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";

  /**
   * The action prefix without its trailing dot.
   */
  private static final String SHARED_PREF_FILE =	ACTION_PLAYLIST_MANAGER_PREFIX.substring(0, ACTION_PLAYLIST_MANAGER_PREFIX.length() - 1);
  private static final String PREF_STATUS_STATE = "STATUS";

  public Radio230694_PlaylistManager() {
    super("Radio230694_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader belongs to a save and is left running; otherwise a pending
    // or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day, 24*3600*1000 = 86,400,000 ms, when the extra is absent;
        // createLoadIntent always sends 0, which accepts any age.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);//one day
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancel flag on the service, loader or expander wins over the result, replacing
          // whatever status loadPlaylist set with CANCELLED_LOADING.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else {
              // Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING, so receivers can tell why.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local, so a setCurrentPlaylist call during the build does not change
        // which playlist is expanded.
        final Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        final String playlistId = playlist.id;
        // Each missing resource id defaults to 0 and is passed as is to getStringArray.
        final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving happens only when the flag is set and the filename is not empty; a null filename
        // passes this test but savePlaylist then reports ERROR_SAVING.
        final boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {

            // The builder starts from the current playlist's id and title, copies its description,
            // author, image URL and link, then adds the tracks from the four arrays before
            // building.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (expander != null) {

              String[] files = res.getStringArray(filesRes);
              String[] titles = res.getStringArray(titlesRes);
              String[] descriptions = res.getStringArray(descsRes);
              String[] trackTypes = res.getStringArray(typesRes);

              expander.description = playlist.description;
              expander.author = playlist.author;
              expander.imageUrl = playlist.imageUrl;
              expander.link = playlist.link;

              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

            }
          }
        }

        // A cancel that reaches the expander during the build wins even if a playlist was built,
        // and currentPlaylist is left unchanged.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Called with the playlist that was expanded, before currentPlaylist is replaced by the
          // result.
          AudioService.onPlaylistExpanded(playlist);

          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // Runs after the expanded broadcast, so the final status becomes SAVED or ERROR_SAVING
          // rather than EXPANDED.
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Saves whatever currentPlaylist holds at this moment, whether set by a load, an expand or
        // setCurrentPlaylist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // With no playlist or no filename the status becomes ERROR_SAVING and an error is broadcast
    // with no file written.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Assigned to the shared field, so a cancel or onDestroy arriving during the save sees this
      // loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Extras carry the current status name, plus filename and playlist id only when they are not
   * null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns null whenever no playlist was read. If open ends cancelled, the status stays as the
   * caller set it; if it ends failed, the status becomes ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs) {
    // Returns the playlist only when the loader neither was cancelled nor failed and the stored
    // timestamp is within maxAgeMs of the start time.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        final long start = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: maxAgeMs 86,400,000 and a timestamp 90,000,000 ms before start gives an age
          // over the limit, so STALE; a timestamp after start gives a negative age, also STALE.
          final long age = start - loader.timestamp;
          // a max age of zero or less accepts a playlist of any age
          if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told of the playlist only after a fresh load, never for stale or
          // failed ones.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // Caught ahead of IOException, which it extends, so a missing file is reported as
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The field is updated first, then the name is committed synchronously so that getStatus in
   * another component sees it at once.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences mgrPrefs = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
    if (mgrPrefs != null) {
      SharedPreferences.Editor editor = mgrPrefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS_STATE, status.name());
        editor.commit();
      }
    }
  }


  /**
   * Reads shared preferences rather than the field, so it works without a service instance;
   * UNKNOWN when no status was ever stored.
   */
  static PlaylistStatus getStatus(ContextWrapper ctxt) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences mgrPrefs = ctxt.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
    if (mgrPrefs != null && mgrPrefs.contains(PREF_STATUS_STATE)) {
      status = PlaylistStatus.valueOf(mgrPrefs.getString(PREF_STATUS_STATE, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Like the two checks below, this reflects only the last stored status, so it stays true if the
   * process dies mid-operation.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
    final PlaylistStatus status = getStatus(ctxt);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper ctxt) {
    return getStatus(ctxt) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctxt) {
    final PlaylistStatus status = getStatus(ctxt);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Lets other code supply the playlist that a following expand or save intent will use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Sends a max age of 0, so the loaded playlist is accepted however old its timestamp is.
   */
  static Intent createLoadIntent(Context ctxt, String file) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctxt, Radio230694_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, file);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Returns the same text as ACTION_PLAYLIST_MANAGER_PREFIX; the two must be changed together.
   */
  public static String getActionPrefix() {
    return "net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.";
  }


}
