/*
 * Robolectric tests of the audio cache service and the IntentServices it starts: downloading a
 * track into the cache and deleting it, saving and loading the cache map file, and marking a
 * download in another cache file. Each test creates the service through startCache and drives it
 * with onStartCommand. It then runs the queued IntentService by calling its onHandleIntent
 * directly and idles the main looper so that the broadcasts arrive in received. A local HTTP
 * server, started for each test, serves the track whose bytes FileDownloaderTest holds as BODY.
 */
package net.mivorio.dev260045.app790958;

import static net.mivorio.dev260045.app790958.FileDownloaderTest.BODY;
import static net.mivorio.dev260045.app790958.FileDownloaderTest.PKG;
import static net.mivorio.dev260045.app790958.FileDownloaderTest.actions;
import static net.mivorio.dev260045.app790958.FileDownloaderTest.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Local server on a free port; tearDown stops it.
     */
    private HttpServer server;
    private String track;
    private List<Intent> received;
    /**
     * Controllers of every service made by startCache; tearDown destroys them.
     */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Mounted storage makes StorageState.isWritable return true for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask background work inline on the calling thread, so work the code under test
        // starts this way finishes before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back below to build the track
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A latch with count zero, so awaiting it returns at once.
        FileDownloaderTest.serve(server, "/track.mp3", "audio/mpeg", new CountDownLatch(0));
        server.start();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // received collects the broadcasts of these actions; the asserts compare their short
        // action names, such as STATUS_CHANGE.
        received = record("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR", "AudioCacheSaver.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // Their receivers would otherwise stay registered with the shared LocalBroadcastManager.
        for (ServiceController<AudioCacheService> controller : started) {
            controller.destroy();
        }
        server.stop(0);
    }

    private AudioCacheService startCache() {
        // Created only, not started; each test passes its commands through onStartCommand itself.
        started.add(Robolectric.buildService(AudioCacheService.class).create());
        return started.get(started.size() - 1).get();
    }

    /** Runs the IntentService that was started next on its request. */
    private static void runStarted(Class<? extends IntentService> type) throws Exception {
        // Takes the next intent queued by startService on the application and checks that it names
        // the expected service before running it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        run(type, intent);
    }

    private static void run(Class<? extends IntentService> type, Intent intent) throws Exception {
        // Calls the protected onHandleIntent on the test thread instead of the IntentService
        // worker thread, so its work is done when the call returns. Idling the main looper
        // afterwards delivers the broadcasts it posted.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent action(String action) {
        return new Intent(PKG + "AudioCache.action." + action);
    }

    @Test
    public void downloadsTrackIntoCacheAndDeletesIt() throws Exception {
        AudioCacheService cache = startCache();
        // Start id 1: the service queues the download with FileDownloader, which runStarted then
        // performs against the local server.
        cache.onStartCommand(action("DOWNLOAD").putExtra(PKG + "extra.FROM_URI", track), 0, 1);
        runStarted(FileDownloader.class);
        String path = cache.getPath(track);
        assertTrue(path.startsWith(cache.cache.getFolder()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isDownloaded(track));
        // Three status changes (queued, downloading, downloaded) come before the DOWNLOADED
        // broadcast, which carries the cached path.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADED"), actions(received));
        assertEquals("QUEUED DOWNLOADING DOWNLOADED", received.get(0).getStringExtra(PKG + "extra.STATUS") + " "
                + received.get(1).getStringExtra(PKG + "extra.STATUS") + " " + received.get(2).getStringExtra(PKG + "extra.STATUS"));
        assertEquals(path, received.get(3).getStringExtra(PKG + "extra.TO_PATH"));

        // A second request finds the file and leaves no download notification behind.
        received = record("AudioCache.broadcast.ALREADY_IN_CACHE");
        // Start id 2: no IntentService runs here, and idling delivers the ALREADY_IN_CACHE answer.
        cache.onStartCommand(action("DOWNLOAD").putExtra(PKG + "extra.FROM_URI", track), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, received.get(0).getStringExtra(PKG + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        received = record("AudioCache.broadcast.DELETED");
        // Deleting removes both the file and the entry, and DELETED carries the path that was
        // freed.
        cache.onStartCommand(action("DELETE").putExtra(PKG + "extra.FROM_URI", track), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(track));
        assertEquals(path, received.get(0).getStringExtra(PKG + "extra.TO_PATH"));
    }

    @Test
    public void savesAndLoadsCacheMap() throws Exception {
        AudioCacheService first = startCache();
        // The file does not exist yet, so the loader started by changeCacheFile broadcasts only
        // ERROR.
        first.changeCacheFile("test_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals(Arrays.asList("ERROR"), actions(received));
        first.setFlag(track, true);
        first.setState(track, CacheItem.CacheState.DOWNLOADED);
        // Delivers any broadcasts these changes posted before received is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        received.clear();
        // The save still runs with ONLY_IF_CHANGED, because setFlag and setState changed the map.
        first.onStartCommand(action("SAVE_CACHE").putExtra(PKG + "extra.ONLY_IF_CHANGED", true), 0, 1);
        runStarted(AudioCacheSaver.class);
        assertEquals(Arrays.asList("SAVED"), actions(received));

        // As after a restart: a new service that finds no map in memory.
        started.remove(0).destroy();
        // Drops the in-memory map for that file name, so the second service has to read the file
        // through its loader.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        AudioCacheService second = startCache();
        second.changeCacheFile("test_cache.dat");
        received.clear();
        runStarted(AudioCacheLoader.class);
        assertEquals(Arrays.asList("LOADED"), actions(received));
        assertTrue(second.isDownloaded(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(track).state);

        received.clear();
        // A file name this test never loaded; the saver answers with its own error action rather
        // than AudioCache's ERROR.
        run(AudioCacheSaver.class, new Intent().putExtra(PKG + "extra.FILENAME", "missing.dat"));
        assertEquals(PKG + "AudioCacheSaver.broadcast.ERROR", received.get(0).getAction());
    }

    @Test
    public void updaterMarksDownloadInAnotherCacheFile() throws Exception {
        startCache();
        // The updater writes to other.dat. Reading that file back through AudioCacheMap.load
        // checks that the key and path were stored under that name.
        run(AudioCacheUpdater.class, new Intent(PKG + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(PKG + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(PKG + "extra.KEY", track).putExtra(PKG + "extra.PATH", "/sdcard/track.mp3"));
        assertEquals(Arrays.asList("DOWNLOADED"), actions(received));
        AudioCacheMap other = AudioCacheMap.load(RuntimeEnvironment.getApplication(), "other.dat", new AudioSaveTask());
        assertTrue(other.isDownloaded(track));
        assertEquals("/sdcard/track.mp3", other.getPath(track));
    }
}
