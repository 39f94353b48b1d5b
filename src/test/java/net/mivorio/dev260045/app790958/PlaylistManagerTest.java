package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio230522_PlaylistManager driven by its intents, as the screen and AudioService send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.";
    private static final String EXTRA = "net.mivorio.dev260045.app790958.PlaylistManager.extra.";
    private static final String FILENAME = "Radio230522_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    /** What the data's playlist URL serves; null answers 404. */
    private byte[] m3u;

    @Before
    public void listen() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/Radio230522/list.m3u", exchange -> {
            exchange.sendResponseHeaders(m3u == null ? 404 : 200, m3u == null ? -1 : m3u.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (m3u != null) {
                    out.write(m3u);
                }
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + " "
                        + intent.getStringExtra(EXTRA + "STATUS") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, context, Radio230522_PlaylistManager.class);
    }

    /** Handles the intent in a new service instance and returns the broadcasts it sent. */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        Robolectric.buildService(Radio230522_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private PlaylistStatus status() {
        return Radio230522_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /** The playlist the screen hands over before EXPAND, and that intent. */
    private Intent expandIntent() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Radio230522/radio_playlist_790958_260045_230522";
        builder.id = "net.mivorio.dev260045.app790958.Radio230522";
        Radio230522_PlaylistManager.setCurrentPlaylist(builder.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio230522_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio230522_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio230522_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio230522_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsTheM3uEntrySavesTheResultAndLoadsItBack() throws Exception {
        m3u = ("#EXTM3U\n#EXTINF:-1,Live one\nhttp://127.0.0.1:8765/Radio230522/live\n\n"
                + "#EXTINF:215,Song two\nsong2.mp3\n").getBytes(StandardCharsets.UTF_8);
        String id = "net.mivorio.dev260045.app790958.Radio230522";

        assertEquals(List.of("PLAYLIST_EXPANDED null " + id, "PLAYLIST_SAVED null null"), handle(expandIntent()));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Radio230522_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertNull(expanded.folder);
        assertTrue(expanded.getItem(0).type.isLiveStream() && expanded.getItem(1).isDownloadable());
        AudioItem live = expanded.getItem(2);
        assertEquals("Live one", live.title);
        assertTrue(live.type.isLiveStream());
        AudioItem song = expanded.getItem(3);
        assertEquals("Song two", song.title);
        assertEquals("http://127.0.0.1:8765/Radio230522/song2.mp3", song.uri);
        assertTrue(song.isDownloadable());

        Radio230522_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED null " + id),
                handle(Radio230522_PlaylistManager.createLoadIntent(context, FILENAME)));
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(Radio230522_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Radio230529/radio_playlist_790958_260045_230529";
        Radio230522_PlaylistManager.setCurrentPlaylist(builder.fromResources(context, R.array.Radio230529_track_files,
                R.array.Radio230529_track_titles, R.array.Radio230529_track_descriptions,
                R.array.Radio230529_track_types).build());
        assertEquals(List.of("PLAYLIST_SAVED null null"), handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILENAME)));

        // Older than the default maximum age of one day.
        File file = context.getFileStreamPath(FILENAME);
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE null"), handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILENAME)));

        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND null"),
                handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json")));

        // A file that is not a saved playlist fails the loader without an exception.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED LOADING null"),
                handle(Radio230522_PlaylistManager.createLoadIntent(context, FILENAME)));
    }

    @Test
    public void expandReportsAMissingPlaylistAndCancelStopsALoad() {
        // The playlist URL answers 404.
        assertEquals(List.of("ERROR ERROR_EXPANDING net.mivorio.dev260045.app790958.Radio230522"),
                handle(expandIntent()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        Intent load = Radio230522_PlaylistManager.createLoadIntent(context, FILENAME);
        Radio230522_PlaylistManager manager = Robolectric.buildService(Radio230522_PlaylistManager.class, load)
                .create().get();
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        broadcasts.clear();
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR CANCELLED_LOADING null"), broadcasts);
    }
}
