/*
 * Keeps an in-memory audio cache map for one current cache file and coordinates the separate
 * download, save, load and update services that work on it, relaying their local broadcasts as its
 * own AudioCache broadcasts. Requests come in as onStartCommand actions or as calls to the public
 * methods that bound clients reach through the binder. Four inner receivers handle the replies and
 * share the service's state: the current map and filename, the saving and loading filenames that
 * filter replies, a pending-download set with a counter that holds the service in the foreground,
 * and change and save timestamps that decide whether a save is due. onCreate must run first
 * because it creates the broadcast manager, the notification channel and the receivers that
 * everything else uses.
 */
package net.mivorio.dev260045.app790958;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHelper: the public accessors and setters forward to the current AudioCacheMap
 * and fall back to neutral values once onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements CacheHelper {

    /**
     * Created lazily by getNotificationBuilder and then reused, so content text set for one
     * progress update stays on the builder until the next call changes it.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder that wraps this instance, so clients call the
        // public methods directly instead of sending start intents.
        return new ServiceBinder<>(this);
    }

    /**
     * Number of downloads started by startDownload that have not yet ended; terminal downloader
     * and updater replies lower it, and when it reaches zero the service saves if needed and
     * leaves the foreground. It is clamped at zero, so extra decrements cannot push it negative.
     */
    private int pendingCount;

    /**
     * Name of the cache file that the in-memory map belongs to; empty until a file is chosen. It
     * is the fallback for save and load requests without a name, and startDownload and
     * cancelDownload stamp it on downloader intents so replies can be matched back to it.
     */
    private String currentFilename = "";
    /**
     * Set whenever an item's status changes or a load or merge completes; hasUnsavedChanges
     * compares it against lastSavedTime.
     */
    private long lastChangedTime;
    /**
     * Set when the saver reports SAVED for the file being saved; both timestamps start at zero, so
     * a new service reports no unsaved changes.
     */
    private long lastSavedTime;

    /**
     * A cache file whose load waits until the current save ends; startLoading and the saver
     * receiver clear it once that load is started.
     */
    private String pendingFilename = "";
    /**
     * File whose save is in progress, or empty when none is; startSaving refuses a second save of
     * the same name, and the saver receiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * File whose load is in progress, or empty; startLoading uses it to drop repeat requests, and
     * the loader receiver only reports cancel or error replies that match it.
     */
    private String loadingFilename;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Package-visible local broadcast manager, assigned in onCreate; it carries both the replies
     * from the worker services and every broadcast this service sends.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * URIs whose downloads are in flight; set back to null whenever its last entry is removed, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener; when non-null it is told of each status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private CacheHelper.Listener statusListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receivers registered below and the listeners that broadcast all go
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one uses the id "audio_cache" that
        // getNotificationBuilder passes, and low importance with no lights, vibration or badge,
        // hidden on the lock screen, keeps download progress quiet.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }

        // The field initializer has already built a map, so this only replaces a null map or the
        // shared EMPTY instance; attaching cacheListener afterwards is what makes item status
        // changes broadcast and bump lastChangedTime.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = cacheListener;

        // Subscribes to all five downloader outcomes: started, finished, progress, cancelled and
        // failed.
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("net.mivorio.dev260045.app790958.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("net.mivorio.dev260045.app790958.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("net.mivorio.dev260045.app790958.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("net.mivorio.dev260045.app790958.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("net.mivorio.dev260045.app790958.FileDownloader.broadcast.ERROR");
            // Every broadcast this class sends also adds CATEGORY_DEFAULT, the same category the
            // filters here list.
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with an empty name means no save counts as in progress, so the first
                // startSaving call is not refused.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("net.mivorio.dev260045.app790958.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("net.mivorio.dev260045.app790958.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("net.mivorio.dev260045.app790958.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("net.mivorio.dev260045.app790958.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reset for loads, so the first startLoading call for any name goes through.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("net.mivorio.dev260045.app790958.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.mivorio.dev260045.app790958.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.mivorio.dev260045.app790958.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save so that no late reply can change the saving
        // or loading names or the map while the service shuts down.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the saveIfModified call below start a save even if
            // one for the same file was still running.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set, because startSaving publishes this map in the static
        // table for the saver to pick up by filename.
        saveIfModified();

        // The map may still live on in the static table after the service is gone, so its
        // listeners are detached to stop it calling back into this destroyed instance.
        if(cache != null) {
            cache.statusListener = null;
            cache.listener = null;
        }

        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM are accepted but change nothing.
        String action = intent.getAction();
        if(action.equals("net.mivorio.dev260045.app790958.AudioCache.action.START")) {

        }
        else if(action.equals("net.mivorio.dev260045.app790958.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to currentFilename; if both are empty,
            // startSaving ignores the empty name and nothing is saved.
            if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
            // the last completed save; without it the map is always written.
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev260045.app790958.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if(action.equals("net.mivorio.dev260045.app790958.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");
            if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Uses the same fallback as SAVE_CACHE; startLoading drops an empty name or a name
            // already being loaded.
            startLoading(filename);
        }
        else if(action.equals("net.mivorio.dev260045.app790958.AudioCache.action.SET_ITEM")) {

        }
        else if(action.equals("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing autoplay intent is null, which
            // startDownload treats as no autoplay.
            startDownload(
                intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FROM_URI"),
                intent.getBooleanExtra("net.mivorio.dev260045.app790958.extra.OVERWRITE", false),
                intent.getBooleanExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false),
                (PendingIntent) intent.getParcelableExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT")
            );
        }
        else if(action.equals("net.mivorio.dev260045.app790958.AudioCache.action.DELETE")) {
            // A missing FROM_URI reaches deleteItem as null, which it rejects by returning false.
            deleteItem(intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted just to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    /**
     * Process-wide table from cache filename to map, shared by every instance of this service; it
     * is created on the first put, and ConcurrentHashMap rejects null keys and values, which
     * putCacheMap avoids.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored; a null map removes the entry instead of storing null,
     * which the concurrent map would not accept.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null when the name is empty, when nothing has ever been stored, or when the name has
     * no entry; setCurrentFile reads that null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Listener the map calls when one of its files has been deleted: success becomes a DELETED
     * broadcast with key and path, failure an ERROR broadcast carrying a message built from the
     * path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFilename. setCurrentFile and the merge-and-delete path replace it, and
     * onDestroy sets it to null, which is why the public methods check it.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Every item status change stamps lastChangedTime, which makes hasUnsavedChanges true until
     * the next completed save, then broadcasts STATUS_CHANGE with the state's enum name and the
     * item key.
     */
    private CacheHelper.Listener cacheListener = new CacheHelper.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.STATUS", state.name());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if(statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Writes the current map under currentFilename, but only when a change is newer than the last
     * save; startSaving then also drops an empty name or a save already running for that name.
     */
    private void saveIfModified() {
        if(hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Records in the service's private preferences that a cache file is missing, under "notfound_"
     * plus the name; mergeCacheFile reads the same key and stops asking for that file. apply()
     * writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is published in the static table before the saver starts, because the saver receives
     * only the filename. A repeat request for the name already being saved is dropped, while a
     * different name replaces savingFilename, so replies for the earlier name are then ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(filename, cache);

                intent.putExtra("net.mivorio.dev260045.app790958.extra.FILENAME", filename);
                savingFilename = filename;
                // ContextCompat starts a foreground service on API 26 and later, and a plain
                // service before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Package-visible so the receivers can start the deferred load; a name equal to
     * loadingFilename is dropped, and starting the pending file clears pendingFilename so it is
     * not loaded twice.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * If a map is already registered under the name, it becomes current with this service's
     * listeners attached, and with mergeCache it first receives the old map's entries through
     * mergeFrom. Otherwise a fresh empty map is registered and a load is started, whose LOADED
     * reply calls back here with mergeCache true. currentFilename is set last, after either
     * branch.
     */
    private void setCurrentFile(String filename, boolean mergeCache) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(mapListener);
            this.cache.statusListener = cacheListener;
            putCacheMap(filename, this.cache);
            startLoading(filename);
        } else {
            cache.listener = mapListener;
            cache.statusListener = cacheListener;
            if (mergeCache && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Example: a status change at time 1000 after a save at 900 gives true; right after start both
     * are zero and the result is false.
     */
    private boolean hasUnsavedChanges() {
        /* If it has been modified since last saved time then we need saving */
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Handles the saver's three outcomes; a reply whose filename is not savingFilename is ignored.
     * Every matching outcome clears savingFilename and then starts any load deferred in
     * pendingFilename, so that load starts only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSavedTime = System.currentTimeMillis();

                    Intent intent2 = new Intent();
                    intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("net.mivorio.dev260045.app790958.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);

                    // Cleared before the deferred load starts so a later save of the same file is
                    // not refused as already in progress.
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. A reply with MERGE_AND_DELETE set answers mergeCacheFile and
     * folds another cache file into the current one; any other reply belongs to a normal load
     * started by startLoading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    /* Is this a task to merge a cache file into the current cache and delete that file? */
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app790958.extra.MERGE_AND_DELETE", false);
                    // Trace for current "a" merging "b": the map registered under "b" takes in the
                    // current entries, becomes the current map and is stored under "a"; file "b"
                    // is then deleted, marked not found and removed from the table. Nothing
                    // happens if "b" is the current file or no map is registered under it.
                    if (mergeAndDelete) {
                        boolean deletedPlaylist = false;

                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap subCache = getCacheMap(filename);

                            if (subCache != null) {
                                subCache.listener = mapListener;
                                subCache.statusListener = cacheListener;
                                // mergeFrom runs only when the two maps differ, so a map is never
                                // merged into itself.
                                if (subCache != cache && cache != null) {
                                    subCache.mergeFrom(cache);
                                }
                                cache = subCache;

                                // The merged map is now stored under the current file's name, so
                                // the next save writes the combined entries there.
                                putCacheMap(currentFilename, cache);

                                /* Delete the merged cache file */
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The outcome of the background delete is not used; the steps
                                    // below run whether or not the file was there.
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public final void onResult(boolean succeeded) {

                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marking the file as not found keeps mergeCacheFile from asking
                                // the loader for it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                deletedPlaylist = true;
                            }
                        }

                        if (deletedPlaylist) {
                            // Counts the merge as a change so the next saveIfModified writes the
                            // combined map.
                            lastChangedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                        // Merge replies stop here and never reach the normal load handling below.
                        return;
                    }

                    // A normal load is acted on only if its file is still current; setCurrentFile
                    // with merge true adopts the loaded map and folds in any entries the current
                    // map gained since the switch, and the change stamp makes that result due for
                    // saving.
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }

            } else if ("net.mivorio.dev260045.app790958.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("net.mivorio.dev260045.app790958.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");
                // For a merge request a missing file is only recorded as not found, with no
                // broadcast; for a normal load of the file in progress it becomes an ERROR
                // broadcast and the loading name is cleared.
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app790958.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("net.mivorio.dev260045.app790958.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");
                // Load errors during a merge are dropped silently; only a normal load of the file
                // in progress is reported.
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app790958.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's replies, which carry the cache filename that was current when the
     * request was made. A reply updates the in-memory map when that filename is still current or
     * when the current map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String intentFilename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.AUDIO_CACHE_FILENAME");
            // False when the reply carries no cache filename.
            boolean isCurrentFilename = intentFilename != null && intentFilename.equals(currentFilename);

            if ("net.mivorio.dev260045.app790958.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(isCurrentFilename || cache.isTracked(from)) {
                        String to = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.TO_PATH");

                        // Marks the item DOWNLOADING, adds it to the pending set (duplicates
                        // collapse), and relays the event as an AudioCache DOWNLOADING broadcast
                        // with source and target.
                        cache.setState(from, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(from);

                        Intent intent2 = new Intent();
                        intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", from);
                        intent2.putExtra("net.mivorio.dev260045.app790958.extra.TO_PATH", to);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }

            if ("net.mivorio.dev260045.app790958.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(isCurrentFilename || cache.isTracked(from)) {
                        String to = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.TO_PATH");

                        // Sets the same flag that deleteItem clears, then the DOWNLOADED state,
                        // which through cacheListener also broadcasts STATUS_CHANGE.
                        cache.setFlag(from, true);
                        cache.setState(from, CacheItem.CacheState.DOWNLOADED);

                        // When autoplay was requested, the caller's PendingIntent is fired; one
                        // that has since been cancelled is skipped.
                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pi = intent.getParcelableExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException pce) {
                                    // We were unable to play
                                }
                            }
                        }

                        /* Only update downloader count for the current cache file or on pendingDownloads list */
                        boolean adjustCount = isCurrentFilename || isPendingDownload(from);

                        // The URI leaves the pending set only after adjustCount has been worked
                        // out above, because isPendingDownload needs to see it still in the set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        // Example: with two downloads started the count is 2; the first DOWNLOADED
                        // reply leaves 1 and the notification stays; the second reaches 0, saves
                        // the map if it changed and removes the foreground notification.
                        if (adjustCount) {
                            pendingCount--;

                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    /* If the download belongs to another cache file we need to update that file instead of this service's map */
                    if (!isCurrentFilename) {
                        // When the reply belongs to another cache file, the updater service is
                        // asked to record the result in that file, including when the current map
                        // also tracks the URI and was updated above. All of the downloader's
                        // extras are copied, then the filename, key and path are set, and the
                        // updater's reply comes back to AudioCacheUpdaterReceiver.
                        String to = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty()) {
                            if (from != null && !from.isEmpty()) {
                                if (to != null && !to.isEmpty()) {
                                    Intent intent2 = new Intent("net.mivorio.dev260045.app790958.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                    if(intent != null) {
                                        intent2.putExtras(intent.getExtras());
                                    }
                                    intent2.putExtra("net.mivorio.dev260045.app790958.extra.AUDIO_CACHE_FILENAME", intentFilename);
                                    intent2.putExtra("net.mivorio.dev260045.app790958.extra.KEY", from);
                                    intent2.putExtra("net.mivorio.dev260045.app790958.extra.PATH", to);
                                    ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                                }
                            }
                        }
                    }
                }
            }

            // Shows progress in the shared notification, with the text set to the last path
            // segment of TO_PATH: "/music/a/song.mp3" becomes "song.mp3". A backslash is searched
            // for only when there is no slash, and a path with neither is shown whole.
            if ("net.mivorio.dev260045.app790958.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(isCurrentFilename || cache.isTracked(from)) {
                        long progress = intent.getLongExtra("net.mivorio.dev260045.app790958.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("net.mivorio.dev260045.app790958.extra.TOTAL_BYTES", 0);
                        String title = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.TO_PATH");

                        String filename = "";
                        if(title != null) {
                            filename = title;
                            int p = filename.lastIndexOf('/');
                            if(p < 0) {
                                p = filename.lastIndexOf('\\');
                            }
                            if(p >= 0) {
                                filename = filename.substring(p + 1);
                            }
                        }

                        // Example: TOTAL_BYTES 5000 and PROGRESS_BYTES 1200 draw a determinate bar
                        // at 1200 of 5000.
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build()
                        ;
                        // Same id that startForeground uses, so this replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.mivorio.dev260045.app790958.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(isCurrentFilename || cache.isTracked(from)) {

                        // Marks the item CANCELLED; the pending set and counter change only for
                        // the current file or for a URI still pending, as on a finished download.
                        cache.setState(from, CacheItem.CacheState.CANCELLED);

                    /* Only update downloader count for the current cache file or on pendingDownloads list */
                        boolean adjustCount = isCurrentFilename || isPendingDownload(from);

                        if (adjustCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            pendingCount--;

                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("net.mivorio.dev260045.app790958.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    if(isCurrentFilename || cache.isTracked(from)) {

                        // Marks the item ERROR, then relays the downloader's message in the FILE
                        // extra when it has one, or else a generic ERROR with an empty FILE.
                        cache.setState(from, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("net.mivorio.dev260045.app790958.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(intent2);
                        } else {
                            broadcastError();
                        }

                    /* Only update downloader count for the current cache file or on pendingDownloads list */
                        boolean adjustCount = isCurrentFilename || isPendingDownload(from);

                        if (adjustCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            pendingCount--;

                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads for cache files other than the
     * current one; the URI comes in KEY and the path in PATH. Only URIs still in the pending set
     * move the counter, but every SAVED reply is rebroadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.KEY");

                if (from != null && from.length() > 0) {

                    String to = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.PATH");

                    // Reads the same autoplay extras the downloader reply had, so playback starts
                    // once the other file has been updated.
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException pce) {
                                // We were unable to play
                            }
                        }
                    }

                    /* Is this file pending an update?  If so we'll adjust the count down */
                    if (isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast before the counter drops, so listeners hear of the download
                        // before the service may leave the foreground.
                        broadcastDownloaded(from, to);

                        pendingCount--;

                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(from, to);
                    }
                }

            } else if ("net.mivorio.dev260045.app790958.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.KEY");

                if (from != null && from.length() > 0) {
                    if (isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        pendingCount--;

                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app790958.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.KEY");

                if (from != null && from.length() > 0) {
                    if (isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        pendingCount--;

                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * One builder shared by startForeground and the progress updates, posting to the "audio_cache"
     * channel made in onCreate; it is ongoing and alerts only once, so repeated progress posts do
     * not sound again. Callers change the content text and progress on this shared instance.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename;
     * changeCacheFile uses this to write the outgoing map under its old name.
     */
    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Creates the set on first use; ArraySet ignores a URI that is already in it.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False when nothing is pending or the key is null, so it is safe to call before any download
     * starts.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setValue(String key, int value) {
        if (cache != null) {
            cache.setValue(key, value);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or its
     * download was started; false when the map is gone, the URI is empty, or storage is not
     * writable. The overwrite argument only decides whether the on-disk shortcut may be used.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            /* Already downloaded and the file is still there */
            if (!overwrite && cache.isDownloaded(uri)) {
                String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    cache.setState(uri, CacheItem.CacheState.READY);
                    Intent intent2 = new Intent();
                    intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", uri);
                    intent2.putExtra("net.mivorio.dev260045.app790958.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent2);
                    return true;
                }
            }
            if (StorageState.isWritable()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count rises and the service enters the foreground before the downloader
                // starts, so it stays in the foreground until the matching terminal reply.
                pendingCount++;
                startForeground(R.id.audio_download_notification, notification);
                cache.setState(uri, CacheItem.CacheState.QUEUED);
                // The cache folder is created if needed, and a fresh path is generated and stored
                // on the item before the downloader is told where to write.
                new File(cache.getFolder()).mkdirs();
                String path = cache.generatePath(uri);
                cache.setPath(uri, path);
                Intent intent2 = new Intent(this, FileDownloader.class);
                intent2.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", uri);
                intent2.putExtra("net.mivorio.dev260045.app790958.extra.TO_PATH", cache.getPath(uri));
                intent2.putExtra("net.mivorio.dev260045.app790958.extra.ACCEPT_HEADER", "audio/*");
                intent2.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", autoPlay);
                // Stamps the current file so the replies can still be routed to it if the current
                // file has changed by the time they arrive.
                intent2.putExtra("net.mivorio.dev260045.app790958.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent2.putExtra("net.mivorio.dev260045.app790958.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent2.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent2.putExtra("net.mivorio.dev260045.app790958.extra.OVERWRITE", false);
                // Asks for audio and lists text/html as unacceptable, so a page returned in place
                // of the audio is not accepted as the file.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent2.putStringArrayListExtra("net.mivorio.dev260045.app790958.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent2);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * The filename must not be null. Asks the loader to load another cache file in
     * merge-and-delete mode, skipping the current file and any file already recorded as not found;
     * the loader receiver then does the merge.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            int length = filename.length();
            boolean notFound = false;
            if (length > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.FILENAME", filename);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current name does nothing. With no current file yet, the new file is
     * adopted with merging, so entries made before any file was chosen carry over. Otherwise the
     * outgoing map is stored and saved under its old name and the new file is adopted without
     * merging; after onDestroy the map is null and the switch happens directly.
     */
    public final void changeCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCacheMap(currentFilename, cache);
                saveFile(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item triggers a CANCEL request to the downloader; the outcome
     * comes back as a CANCELLED reply, which updates the state and the counter.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cache.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("net.mivorio.dev260045.app790958.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev260045.app790958.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Needs the map, a non-empty key, writable storage and a downloaded item. A file on disk is
     * deleted in the background and the outcome reported by DELETED or ERROR; a file already gone
     * clears the flag and sets READY at once. true means the request was accepted, not that the
     * file is gone.
     */
    public final boolean deleteItem(final String key) {
        if (cache != null && key != null && key.length() > 0 && StorageState.isWritable() && cache.isDownloaded(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public final void onResult(boolean succeeded) {
                            if (succeeded) {
                                cache.setFlag(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    // Returns before the background delete ends; the flag and state change only in
                    // its callback, and only on success.
                    return true;
                }
                cache.setFlag(key, false);
                cache.setState(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Without a map the caller gets CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        // Returns an empty string instead of null when the map is gone.
        return "";
    }

    /**
     * Generic failure with an empty FILE extra, used where no message is available.
     */
    final void broadcastError() {
        Intent intent2 = new Intent();
        intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.ERROR");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("net.mivorio.dev260045.app790958.extra.FILE", "");
        broadcastManager.sendBroadcast(intent2);
    }

    /**
     * Carries the source URI and local path so listeners can play the file or update their lists.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent2 = new Intent();
        intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.DOWNLOADED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", from);
        intent2.putExtra("net.mivorio.dev260045.app790958.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent2);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent2 = new Intent();
        intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.DELETED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", from);
        intent2.putExtra("net.mivorio.dev260045.app790958.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent2);
    }

    /**
     * Sent when a normal load was adopted as current or a merged file was folded in; for a merge
     * it names the merged file, not the current one.
     */
    final void broadcastLoaded(String filename) {
        Intent intent2 = new Intent();
        intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.LOADED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("net.mivorio.dev260045.app790958.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent2);
    }

    /**
     * Sent for cancelled saves and loads, carrying the file's name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent2 = new Intent();
        intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.CANCELLED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("net.mivorio.dev260045.app790958.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent2);
    }

    /**
     * Same ERROR action as broadcastError, but with the message in ERROR_MESSAGE and the key in
     * FILE; the downloader error relay instead puts its message in FILE.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent2 = new Intent();
        intent2.setAction("net.mivorio.dev260045.app790958.AudioCache.broadcast.ERROR");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE", errorMessage);
        intent2.putExtra("net.mivorio.dev260045.app790958.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent2);
    }
}
