/*
 * Exercises three lookup tasks under Robolectric. StreamInfoTask2 reads a status page from a
 * loopback HTTP server into ShoutcastInfo, while AssetInfoTask and StreamInfoTask read tags
 * through the shadow MediaMetadataRetriever into TrackInfo. Each listener and callback records a
 * label in calls and keeps the last value, so tests check both the order of callbacks and the data
 * delivered. run waits for the background work and then idles the main looper, because results are
 * delivered there.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds at most one server. A test that starts another stops the previous one first, and a
     * test that stops it itself sets this to null so the After hook does not stop it again.
     */
    private HttpServer server;
    private final List<String> calls = new ArrayList<>();
    private ShoutcastInfo result;
    private TrackInfo tags;

    private final StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            calls.add("result");
            result = info;
        }

        @Override
        public void onError(String html, int code) {
            // The label carries the code and the URL passed, e.g. "error -3 " followed by the
            // stream URL.
            calls.add("error " + code + " " + html);
        }
    };

    private final LoadCallback callback = new LoadCallback() {
        @Override
        public void onLoaded(TrackInfo info) {
            calls.add("loaded");
            tags = info;
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves /7.html with the given status and body; returns the stream URL on that server. */
    private String serve(final int status, String body) throws Exception {
        // The body is encoded once so the declared length matches the bytes written.
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Only /7.html is served, so a task gets status data from this stream URL only by
        // requesting /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Radio230522/live";
    }

    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 10 seconds for the background work and throws TimeoutException after
        // that; the result is only posted, and idling the looper is what delivers it to the
        // listener.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesShoutcastInfo() throws Exception {
        // The seven comma-separated fields map in order to current listeners, status, peak, max,
        // unique, bitrate and song title; the title keeps its own comma, and &amp; is decoded.
        String url = serve(200, "<html><body>3,1,9,100,2,128,Artist - Song, live &amp; loud</body></html>");
        StreamInfoTask2 task = new StreamInfoTask2(listener);
        task.execute(url);
        run(task);
        assertEquals(List.of("result"), calls);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live & loud", result.getSongTitle());
    }

    @Test
    public void failedLookupsReportTheirCodeThenEmpty() throws Exception {
        String url = serve(404, "<html><body>Not found</body></html>");
        StreamInfoTask2 task = new StreamInfoTask2(listener);
        task.execute(url);
        run(task);
        stopServer();
        String page = serve(200, "<html><body>Welcome</body></html>");
        task = new StreamInfoTask2(listener);
        task.execute(page);
        run(task);
        stopServer();
        // The server is gone, so the connection is refused.
        task = new StreamInfoTask2(listener);
        task.execute(page);
        run(task);
        server = null;
        // Each failure reports a code with the URL, and an empty result still follows: -3 for the
        // 404 status, -1 for a page without the field list, -2 when the connection is refused.
        assertEquals(List.of("error -3 " + url, "result", "error -1 " + page, "result",
                "error -2 " + page, "result"), calls);
        // The result after a failure is one shared empty instance, whose song title is the empty
        // string.
        assertSame(ShoutcastInfo.empty(), result);
        assertEquals("", result.getSongTitle());
    }

    @Test
    public void assetTagsAreHandedOn() throws Exception {
        File file = File.createTempFile("track", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow keys metadata by file descriptor, offset and length, so these must match what
        // the task passes to the retriever for the tags to be found.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetInfoTask task = new AssetInfoTask(callback);
        task.execute(descriptor);
        run(task);
        assertEquals(List.of("loaded"), calls);
        assertEquals("Song", tags.title);
        assertEquals("Artist", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("1999", tags.year);
    }

    @Test
    public void remoteFileTagsAreHandedOnAndNoneGiveNull() throws Exception {
        String url = "http://127.0.0.1:8765/Radio230522/track.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        StreamInfoTask task = new StreamInfoTask(callback);
        task.execute(url);
        run(task);
        assertEquals("Artist", tags.artist);
        assertNull(tags.album);

        String other = "http://127.0.0.1:8765/Radio230529/track.mp3";
        task = new StreamInfoTask(callback);
        task.execute(other);
        run(task);
        // No metadata is registered for this URL, so the callback receives null, which overwrites
        // tags.
        assertNull(tags);

        // tags is made non-null first, so the null checked below must have come from the callback.
        tags = new TrackInfo();
        String unreadable = "http://127.0.0.1:8765/Radio230536/track.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException("unreadable"));
        task = new StreamInfoTask(callback);
        task.execute(unreadable);
        run(task);
        assertNull(tags);
        // Three loaded calls show the callback fires even when there are no tags or reading
        // throws.
        assertEquals(List.of("loaded", "loaded", "loaded"), calls);
    }

    @Test
    public void cancelledLookupDeliversNothing() throws Exception {
        String url = serve(200, "<html><body>3,1,9,100,2,128,Song</body></html>");
        StreamInfoTask2 task = new StreamInfoTask2(listener);
        task.execute(url);
        // The page has been read and the result posted; the cancel comes before it is delivered.
        task.get(10, TimeUnit.SECONDS);
        // The background work has finished and its result is posted, but cancel still stops
        // delivery, because AsyncTask's finish step calls onCancelled instead of onPostExecute
        // once isCancelled is true.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);
    }
}
