/*
 * Drives the FileDownloader service against a local JDK HttpServer and records the local
 * broadcasts it sends, comparing their action suffixes in order. setUp serves three paths: a
 * normal audio body, one whose text/html type should be rejected, and a slow one whose handler
 * waits on a latch so that a cancel can arrive while the request is still open. Most tests call
 * onHandleIntent directly and then drain the main looper, because broadcasts are delivered there.
 * The cancel test instead starts the work through onStartCommand and polls, since the download
 * then proceeds while the test thread keeps running.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String PKG = "net.mivorio.dev260045.app790958.";
    /**
     * Only the bytes and their length are compared, never parsed as audio.
     */
    static final byte[] BODY = "ID3 not really an mp3".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Opened by the cancel test or by tearDown, whichever comes first; until then the /slow.mp3
     * handler waits on it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private List<Intent> received;
    private File target;

    /** Serves BODY with the given content type at path, once release is open. */
    static void serve(HttpServer server, String path, String type, CountDownLatch release) {
        server.createContext(path, exchange -> {
            try {
                // The wait is capped at 5 seconds so an exchange whose latch is never opened still
                // finishes; the boolean result of await is ignored.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // A fixed length equal to BODY.length; downloadsWithProgress expects that same number
            // back as both progress and total bytes.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
    }

    /**
     * Registers one receiver for PKG plus each given action and returns the list it appends to.
     * The list is live, so callers see broadcasts that arrive later without registering again.
     */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PKG + action);
        }
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, e.g.
            // "net.mivorio.dev260045.app790958.FileDownloader.broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back when building
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A latch with count zero is already open, so these two paths answer at once.
        serve(server, "/track.mp3", "audio/mpeg", new CountDownLatch(0));
        serve(server, "/page.mp3", "text/html; charset=utf-8", new CountDownLatch(0));
        serve(server, "/slow.mp3", "audio/mpeg", slowRelease);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        received = record("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "target.mp3");
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private Intent request(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, base + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
        // reportsErrorForMissingFileAndUnacceptableType expects this entry to reject /page.mp3
        // even though that path's type carries a charset parameter.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private List<String> download(Intent intent) {
        // received is shared by every call, so it is cleared here to return only this download's
        // broadcasts.
        received.clear();
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // Calling onHandleIntent on the test thread makes the whole download finish before the
        // looper is drained.
        service.onHandleIntent(intent);
        // Delivers the broadcasts that were queued on the main looper to the recording receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return actions(received);
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        // The body is small, so exactly one PROGRESS is expected between the start and the finish.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), download(request("/track.mp3")));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // Index 1 is the PROGRESS broadcast in the order asserted above.
        Intent progress = received.get(1);
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(target.getPath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void reportsErrorForMissingFileAndUnacceptableType() {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            // The server has no context for /missing.mp3, so it answers 404. Both failures must
            // leave no target file behind.
            assertEquals(path, Arrays.asList("DOWNLOADING", "ERROR"), download(request(path)));
            assertFalse(path, target.exists());
        }
    }

    @Test
    public void keepsExistingFileWithoutOverwrite() throws Exception {
        Files.write(target.toPath(), "old".getBytes());
        // With overwrite off and the file already present, only DOWNLOADED is expected and no
        // DOWNLOADING, so no request is reported as started.
        assertEquals(Arrays.asList("DOWNLOADED"), download(request("/track.mp3").putExtra(FileDownloader.EXTRA_OVERWRITE, false)));
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
    }

    /**
     * Drains the looper every 10 ms until action has been seen count times or 5 seconds pass. On
     * timeout it returns quietly and the caller's assertion reports the failure.
     */
    private void awaitBroadcasts(String action, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; Collections.frequency(actions(received), action) < count
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        Intent intent = request("/slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create();
        // Start id 1 is the download; the cancel below uses start id 2.
        controller.get().onStartCommand(intent, 0, 1);
        // Waiting for DOWNLOADING makes sure the cancel reaches a download that is already
        // running, not one still queued.
        awaitBroadcasts("DOWNLOADING", 1);
        // The cancel names the same source URI as the running request.
        controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3"), 0, 2);
        // The response is released only after the cancel, so the still-open download can see the
        // cancel and stop.
        slowRelease.countDown();
        // The running download ends with a CANCELLED of its own, after the one the cancel sent.
        awaitBroadcasts("CANCELLED", 2);
        controller.destroy();
        // Only the first three broadcasts are compared, since more may arrive before destroy.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED"), actions(received).subList(0, 3));
        // A cancelled download must leave no partial file at the target path.
        assertFalse(target.exists());
    }
}
