/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. It also writes a status name to private shared preferences, so
 * other components can read it through the static getters without a service instance. A load
 * stores its result in the static lastPlaylist. An expand builds a new playlist from lastPlaylist
 * plus four resource string arrays and replaces it. A save writes lastPlaylist to a file. A cancel
 * intent is acted on in onStartCommand, which sets a flag and cancels the current loader and
 * builder while queued work waits for onHandleIntent.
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

public class Radio230564_PlaylistManager extends IntentService {
  /**
   * In-memory copy of the last value passed to setStatus. It is volatile because the worker thread
   * writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader from the latest load or save. onStartCommand and onDestroy mark it CANCELLED from the
   * main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a cancel intent. The load and expand branches check it before reporting a result.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives any one service instance. A successful load, a successful expand and
   * setLastPlaylist set it; expand and save read it.
   */
  private static Playlist lastPlaylist;
  /**
   * the local broadcast service
   */
  private LocalBroadcastManager broadcastManager;

  private static final String ACTION_PREFIX = "net.mivorio.dev260045.app790958.Radio230564.PlaylistManager.";

  private static final String TAG = "Radio230564_PlaylistManager";

  /* The following constants are for communicating with this service */
  private static final String PREFS_NAME = "net.mivorio.dev260045.app790958.Radio230564.PlaylistManager";
  /**
   * Extra keys carried by both request intents and result broadcasts.
   */
  private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Request actions, matched in onHandleIntent and, for cancel, in onStartCommand.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * when true, the expanded playlist is saved to the given file
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Result broadcasts sent through the LocalBroadcastManager, so they reach only receivers in this
   * process.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  public Radio230564_PlaylistManager() {
    super(TAG);
  }

  static Intent createLoadIntent(Context context, String playlistFilename) {
    // Names this class explicitly, so the intent reaches this service whatever the action string
    // is.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio230564_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    /* max age of zero causes playlist to be reloaded regardless of it's age */
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the prefix shared by the actions and broadcasts of this service.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns a playlist only when the load succeeds and the playlist is fresh. Stale, missing and
   * unreadable files return null and set STALE, NOT_FOUND or ERROR_LOADING. If the loader is
   * cancelled, the status stays as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    PlaylistStatus newStatus = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from the start of the load.
        // Example: timestamp 1000 and now 5000 give an age of 4000, which is fresh for the one-day
        // default and stale for a max age of 3000.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if(!loader.isCancelled() && !loader.hasFailed()) {
          long playlistAge = now - loader.timestamp;
          // A negative age, from a timestamp later than now, counts as stale unless maxAgeMillis
          // is zero or less.
          if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the method returns and before the LOADED broadcast goes
            // out.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            newStatus = PlaylistStatus.STALE;
          }
        } else if (loader.hasFailed()) {
          newStatus = PlaylistStatus.ERROR_LOADING;
        }
      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException one because FileNotFoundException is its
        // subclass.
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (newStatus != null) {
        setStatus(newStatus);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted value, so it works from any context. valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Sends the current status field, so callers must call setStatus first to report the right
   * reason.
   */
  private void broadcastError(String playlistFilename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (playlistFilename != null) {
      broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
    }
    if(playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  static void setLastPlaylist(Playlist lastPlaylist) {
    Radio230564_PlaylistManager.lastPlaylist = lastPlaylist;
  }

  /**
   * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {
    if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so the SAVING guard in onDestroy applies to this save.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFilename, null);
  }

  /**
   * Uses commit rather than apply, so the value is on disk before a later getStatus call runs.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading here. isBusy counts SAVING and EXPANDING but not LOADING.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
  }

  static boolean isBusy(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While SAVING, the loader is left alone, so a save in progress is not marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is written before the filename is checked, so bad input passes through LOADING
        // before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancel signal takes precedence over the result. A builder that an earlier expand
          // left cancelled also counts.
          if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // lastPlaylist is set before the broadcast, so receivers that call getLastPlaylist
              // see the new playlist.
              lastPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Reads the static field once, so a concurrent setLastPlaylist cannot change the base
        // halfway through the expand.
        Playlist base = lastPlaylist;
        if (base != null) {
          String basePlaylistId = base.id;
          // Each id must name a string array. A missing extra gives 0, and getStringArray throws
          // Resources.NotFoundException for any id that is not found.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty check. If the flag is true, savePlaylist then rejects
          // the null and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, base.id);
            return;
          } else if (base != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistBuilder(base.id, base.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies mode, flags, position and extras from the base so the expanded playlist
                // keeps its settings.
                expander.mode = base.mode;
                expander.flags = base.flags;
                expander.position = base.position;
                expander.extras = base.extras;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so a cancelled build reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, basePlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the base playlist, not the newly built one.
            AudioService.onPlaylistExpanded(base);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              lastPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, playlistFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String) null, basePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Also set inside savePlaylist for valid input. An invalid request goes from SAVING to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onHandleIntent runs queued intents one at a time, so a cancel is handled here to take effect
    // while earlier work is still running.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the service to stop. onDestroy then cancels any loader or builder that is still
      // pending or running.
      stopSelf();
    }
    // The cancel intent still goes to super, so it is queued and later reaches the empty cancel
    // branch.
    return super.onStartCommand(intent, flags, startId);
  }
}
