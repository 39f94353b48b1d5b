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

public class Radio230680_PlaylistManager extends IntentService {


    private static final String PREFS_NAME = "net.mivorio.dev260045.app790958.Radio230680.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance (IntentService stops itself once the queue is
     * empty). Clients read it through getCurrentPlaylist() after a LOADED or EXPANDED broadcast.
     */
    private static Playlist currentPlaylist;



    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager mBroadcaster;
    /**
     * Set only by ACTION_CANCEL and never reset in this class, so every later LOAD or EXPAND
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    final private static String SOURCE_PREFIX = "net.mivorio.dev260045.app790958.Radio230680.PlaylistManager";

    public final static String ACTION_LOAD = SOURCE_PREFIX + ".action.LOAD";

    public final static String ACTION_EXPAND = SOURCE_PREFIX + ".action.EXPAND";
    public final static String ACTION_SAVE = SOURCE_PREFIX + ".action.SAVE";

    public final static String ACTION_CANCEL = SOURCE_PREFIX + ".action.CANCEL";


    final private static String EXTRA_PREFIX = "net.mivorio.dev260045.app790958.PlaylistManager.extra";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";


    // Used to expand playlist
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";


    private final static String BROADCAST_PREFIX = SOURCE_PREFIX + ".broadcast";

    public final static String BROADCAST_LOAD_ERROR = BROADCAST_PREFIX + ".ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

	/**
	 * A constructor is required, and must call the super
	 * <p class="note">
	 * If a child class of {@link IntentService} does not have 
	 * a parameterless constructor, the OS can throw an exception
	 * at runtime when trying to create your service.
	 */
	public Radio230680_PlaylistManager() {
		super("Radio230680_PlaylistManager");
	}

	/**
	 * Static method that creates an intent to load a playlist
	 * @param context context to use when creating the intent
	 * @param filename name of file to load playlist from
	 * @return Intent to created to load a playlist from file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passing 0 disables the age check in loadPlaylist. Without the extra, onHandleIntent
		// falls back to 24 hours.
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio230680_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero accepts a playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


    /**
     * Get the action prefix to be used by the PlaylistManager service.
     * The prefix is the package name of the app followed by
     * a ".<radio-id>.PlaylistManager." string.
     * @return Prefix string
     */
    public static String getActionPrefix() {
        // Example result: "net.mivorio.dev260045.app790958.Radio230680.PlaylistManager." (with the
        // trailing dot).
        return SOURCE_PREFIX + ".";
    }

    /**
     * Load a playlist from a file in external files directory
     * @param filename Name of file to be used to load the playlist
     * @param maxAgeMillisecs Only accept playlist FRESH after this long ago.
     * @return Loaded playlist, null if error occurred
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist resultPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return resultPlaylist;
                }
                long ageMillisecs = now - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                resultPlaylist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent updates currentPlaylist.
                AudioService.onPlaylistLoaded(resultPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return resultPlaylist;
    }

	/**
	 * Status is persisted so other components can read it even after the service has stopped.
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}




    /**
     * Broadcast the status of a playlist load or expand error.
     * @param filename Name of file used to load the playlist.
     * @param playlistId GUID of playlist to identify it.
     */
    private void broadcastError(String filename,
                                String playlistId) {

        // Sends the current status field, so callers must call setStatus before this.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOAD_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Fire broadcast intent to notify listeners of failure
        mBroadcaster.sendBroadcast(intent);
    }


    /**
     * Provide access to the current playlist. The PlaylistManager Service can
     * use this to set the current playlist so that the client does not have to
     * load it from a file. A new playlist is created by the PlaylistManager when
     * it loads a playlist from a file - it just send a notification via a
     * broadcast intent that the new playlist is available and the client should
     * reference the Service to get it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty file name fails with ERROR_SAVING and an error broadcast, and no save is
     * attempted.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null
                || fileName == null
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);

            // Fire broadcast intent to notify listeners of success
            mBroadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

	/**
	 * The field is set first. commit() writes synchronously, so getStatus sees the new value
	 * before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Get the LocalBroadcastManager
	    mBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark a save as
		// cancelled.
		if (status != PlaylistStatus.SAVING 
				&& playlistLoader != null) {
			if (playlistLoader.isPending()
					|| playlistLoader.isRunning()){
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
		super.onDestroy();
	}

	/**
	 * Called each time an Intent is sent to start(complete) the service.
	 * This method is invoked on the worker thread with a request to process. 
	 * Only one Intent is processed at a time, but the processing happens on a 
	 * worker thread that runs independently from other application logic. 
	 * So, if this code takes a long time, it will hold up other requests
	 * to the same IntentService, but it will not hold up anything else. 
	 * When all requests have been handled, the IntentService stops itself. 
	 * See <a href="http://developer.android.com/guide/components/services.html#IntentService">here</a>.
	 * Always call from worker thread:
	 * @param intent intent holding the action to perform
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Playlist FRESH for default time is OK.
                long maxAgeMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				Playlist playlist = null;
				if (filename == null		// Filename not provided
						|| "".equals(filename))	{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading because a cancel can arrive from the main thread while
				// load() is running.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					final Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					// Fire broadcast intent to notify listeners of failure
					mBroadcaster.sendBroadcast(intent2);
					return;
				}
				if (playlist != null) {
					final Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so a receiver calling getCurrentPlaylist() gets
                    // this playlist.
                    currentPlaylist = playlist;
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					// Fire broadcast intent to notify listeners of success
					mBroadcaster.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Captured once, so a concurrent setCurrentPlaylist() cannot change the playlist
                // being expanded. Expanding needs a playlist already loaded; otherwise the else
                // branch reports ERROR_EXPANDING.
                Playlist wrapperPlaylist = currentPlaylist;
                String wrapperId = null;
                if (wrapperPlaylist != null) {
                    wrapperId = wrapperPlaylist.id;
				// All four resource ids must name string-array resources. getStringArray throws
				// Resources.NotFoundException for 0 or a missing id.
				final int resourceIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resourceIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resourceIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final int resourceIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				boolean saveAfterExpanding = false;
				// An empty file name turns saving off. A null name passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
				}
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, wrapperPlaylist.id);
					return;
				} else if (wrapperPlaylist != null) {
					Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {
						// The expanded playlist keeps the wrapper's id and title, so
						// EXTRA_PLAYLIST_ID matches the id sent with the earlier load.
						playlistExpander = new Playlist.PlaylistBuilder(wrapperPlaylist.id, wrapperPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(resourceIdFiles);
							String[] titles = resources.getStringArray(resourceIdTitles);
							String[] descriptions = resources.getStringArray(resourceIdDescriptions);
							String[] trackTypes = resources.getStringArray(resourceIdTrackTypes);
							playlistExpander.creator = wrapperPlaylist.creator;
							playlistExpander.info = wrapperPlaylist.info;
							playlistExpander.annotation = wrapperPlaylist.annotation;
							playlistExpander.image = wrapperPlaylist.image;
							playlist = playlistExpander
			    				.addTracks(files, titles, descriptions, trackTypes)
				    			.build();
						}
					}
				} else {
					playlist = null;
				}
				if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, wrapperId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the wrapper, not the expanded playlist.
                    AudioService.onPlaylistExpanded(wrapperPlaylist);
					if (playlist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set expanded playlist as current playlist
                        currentPlaylist = playlist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// Fire broadcast intent to notify listeners of success
						mBroadcaster.sendBroadcast(intent2);
					}
					// Saving runs after the EXPANDED broadcast, so status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, wrapperId);
				}
			} else {
                // Reached when there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);			
		}
		}
	}
	
	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is busy instead of
	 * waiting in the queue. The CANCEL intent still goes to super and is queued, but
	 * onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any expand or load tasks
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
