/*
 * For each screen number from variants(), the constructor derives the manager's action prefix,
 * playlist id, save file name and resource-array prefix. listen() starts an HTTP server on fixed
 * port 8765 that serves that array prefix's list.m3u. It also records every playlist broadcast as
 * an "ACTION STATUS PLAYLIST_ID" string. Each test puts a playlist into the manager's static slot,
 * runs onHandleIntent on a newly created service and drains the main looper. It then compares the
 * recorded strings with the manager's static status and playlist. Because the port is fixed,
 * stopServer must stop the server after every test or the next bind fails.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each RadioNNNNNN_PlaylistManager driven by its intents, as its screen and AudioService send them.
 * The managers name their static members differently; the test finds them by signature.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "net.mivorio.dev260045.app790958.";
    /**
     * Extras use one prefix shared by all managers, whereas actions and broadcasts use the
     * per-screen prefix.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /** Screens whose track arrays hold an M3U entry (data contract). */
    private static final List<String> EXPANDABLE = Arrays.asList("230522", "230550", "230564", "230585", "230599",
            "230613", "230630", "230659", "230673", "230694", "230708", "230722", "230745");

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> variants() {
        List<Object[]> variants = new ArrayList<>();
        // Each of the 32 space-separated numbers becomes one parameter set; the test name shows it
        // as Radio followed by the number.
        for (String n : ("230522 230529 230536 230543 230550 230557 230564 230571 230578 230585 230592 230599 "
                + "230606 230613 230620 230630 230638 230645 230652 230659 230666 230673 230680 230687 230694 "
                + "230701 230708 230715 230722 230738 230745 230752").split(" ")) {
            variants.add(new Object[] {n});
        }
        return variants;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen() and cleared by handle before each intent.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final String prefix;
    private final String id;
    private final String filename;
    /** The manager's own screen's arrays when that list is expandable, else Radio230522's. */
    private final String arrays;
    private final Class<?> manager;
    private HttpServer server;
    /** What the data's playlist URLs serve; null answers 404. */
    private byte[] m3u;

    public PlaylistManagerTest(String n) throws Exception {
        // For n = 230529 this is "net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.",
        // followed by "action." or "broadcast." and the name.
        prefix = PKG + "Radio" + n + ".PlaylistManager.";
        id = PKG + "Radio" + n;
        filename = "Radio" + n + "_playlist.json";
        // For a screen not in EXPANDABLE, such as 230529, this is "Radio230522". Its EXPAND then
        // uses Radio230522's arrays and M3U path.
        arrays = "Radio" + (EXPANDABLE.contains(n) ? n : "230522");
        // Class.forName throws for a screen number without a manager class, so that parameter's
        // tests fail at construction.
        manager = Class.forName(PKG + "Radio" + n + "_PlaylistManager");
    }

    @Before
    public void listen() throws Exception {
        // The port is fixed because the manager fetches playlist URLs taken from resource data, so
        // this test cannot choose the port itself.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/" + arrays + "/list.m3u", exchange -> {
            // With m3u null the server sends 404 and a length of -1, which means no body;
            // otherwise 200 with the exact length.
            exchange.sendResponseHeaders(m3u == null ? 404 : 200, m3u == null ? -1 : m3u.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body stream is closed even on 404, which completes the exchange.
                if (m3u != null) {
                    out.write(m3u);
                }
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent's categories must all be in the filter, so DEFAULT is added to match
        // broadcasts carrying it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix and "broadcast.". A missing extra concatenates as "null",
                // giving e.g. "PLAYLIST_SAVED null null".
                broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + " "
                        + intent.getStringExtra(EXTRA + "STATUS") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Calls the manager's static method of this signature. */
    private Object callStatic(Class<?> returns, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // The return type must match exactly; a subtype does not count.
            boolean fits = method.getReturnType() == returns && types.length == args.length;
            for (int i = 0; fits && i < args.length; i++) {
                // A null argument fits any parameter type. A primitive parameter never fits,
                // because boxed values are not instances of primitive classes.
                fits = args[i] == null || types[i].isInstance(args[i]);
            }
            if (fits && Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // Reached when nothing fits; the message lists the wanted return type and the arguments.
        throw new NoSuchMethodException(returns + " " + Arrays.toString(args));
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        // Unlike callStatic, this invokes every static method taking exactly one Playlist, not
        // just the first.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.setAccessible(true);
                // null is passed through as is; tests use it to empty the slot before a load.
                method.invoke(null, playlist);
            }
        }
    }

    private Playlist playlist() throws Exception {
        return (Playlist) callStatic(Playlist.class);
    }

    private PlaylistStatus status() throws Exception {
        // The status lookup takes a Context; with one static method of this shape it is reached
        // without knowing its name.
        return (PlaylistStatus) callStatic(PlaylistStatus.class, context);
    }

    private Intent loadIntent() throws Exception {
        // The load intent is built by the manager itself from a Context and the save file name.
        return (Intent) callStatic(Intent.class, context, filename);
    }

    private Intent intent(String action) {
        // An explicit intent carrying both the per-screen action and the manager class as its
        // component.
        return new Intent(prefix + "action." + action, null, context, manager);
    }

    private void onHandleIntent(Object service, Intent intent) throws Exception {
        Method method = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        // Broadcasts queued on the main looper are delivered here, before the caller reads the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Handles the intent in a new service instance and returns the broadcasts it sent. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<String> handle(Intent intent) throws Exception {
        broadcasts.clear();
        // The raw Class cast is needed because manager is a Class<?> while buildService expects a
        // Service type.
        onHandleIntent(Robolectric.buildService((Class) manager, intent).create().get(), intent);
        // This returns the shared list itself, so its contents are replaced by the next handle or
        // clear.
        return broadcasts;
    }

    private int array(String kind) {
        // For arrays "Radio230522" and kind "files" this looks up the array
        // "Radio230522_track_files". getIdentifier returns 0 when no such array exists.
        return context.getResources().getIdentifier(arrays + "_track_" + kind, "array", context.getPackageName());
    }

    /** The playlist the screen hands over before EXPAND, and that intent. */
    private Intent expandIntent() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = arrays + "/radio_playlist";
        builder.id = id;
        // The manager expands the playlist it already holds, so one is set before the EXPAND
        // intent is built.
        setPlaylist(builder.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsTheM3uEntrySavesTheResultAndLoadsItBack() throws Exception {
        // Two entries: a live stream with duration -1 and a relative file name, separated by a
        // blank line.
        m3u = ("#EXTM3U\n#EXTINF:-1,Live one\nhttp://127.0.0.1:8765/live\n\n"
                + "#EXTINF:215,Song two\nsong2.mp3\n").getBytes(StandardCharsets.UTF_8);

        // The expand broadcast carries the playlist id; the save broadcast carries neither status
        // nor id.
        assertEquals(List.of("PLAYLIST_EXPANDED null " + id, "PLAYLIST_SAVED null null"), handle(expandIntent()));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = playlist();
        // Four tracks: the resource tracks at indexes 0 and 1 are kept, and the M3U entry gives
        // way to its two tracks.
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).type.isLiveStream() && expanded.getItem(1).isDownloadable());
        AudioItem live = expanded.getItem(2);
        assertEquals("Live one", live.title);
        assertTrue(live.type.isLiveStream());
        AudioItem song = expanded.getItem(3);
        assertEquals("Song two", song.title);
        assertEquals("http://127.0.0.1:8765/" + arrays + "/song2.mp3", song.uri);
        assertTrue(song.isDownloadable());

        // Emptying the static slot makes the LOAD read the file that the expand just saved.
        setPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED null " + id), handle(loadIntent()));
        // The file was written moments ago, so the load reports FRESH rather than STALE.
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(playlist().isEqualTo(expanded));

        // A refresh of the expanded playlist gives its tracks once, not the resource entries twice.
        Intent refresh = expandIntent();
        // expandIntent has just stored the resource-built playlist, so the expanded one is set
        // after it to make this EXPAND run on already expanded tracks.
        setPlaylist(expanded);
        handle(refresh);
        assertEquals(4, playlist().size());
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // Radio230529's arrays are used for every parameter, so only the file name varies here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Radio230529/radio_playlist_790958_260045_230529";
        setPlaylist(builder.fromResources(context, R.array.Radio230529_track_files, R.array.Radio230529_track_titles,
                R.array.Radio230529_track_descriptions, R.array.Radio230529_track_types).build());
        // SAVE needs only the file name and reports no status or id.
        assertEquals(List.of("PLAYLIST_SAVED null null"), handle(intent("SAVE").putExtra(EXTRA + "FILENAME", filename)));

        // Older than the default maximum age of one day.
        File file = context.getFileStreamPath(filename);
        // 25 hours back, one past the default one-day limit. assertTrue fails the test if the file
        // system refuses to change the time.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE null"), handle(intent("LOAD").putExtra(EXTRA + "FILENAME", filename)));

        // A file name that does not exist reports NOT_FOUND, not an error.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND null"),
                handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json")));

        // A file that is not a saved playlist fails the loader without an exception.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING null"), handle(loadIntent()));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void expandReportsAMissingPlaylistAndCancelStopsALoad() throws Exception {
        // The playlist URL answers 404.
        assertEquals(List.of("ERROR ERROR_EXPANDING " + id), handle(expandIntent()));
        // The failed expand leaves its status readable afterwards.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        Intent load = loadIntent();
        // One service instance is reused so that the cancel delivered below applies to both later
        // onHandleIntent calls.
        android.app.Service service = (android.app.Service) Robolectric.buildService((Class) manager, load).create().get();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        // Cleared after the cancel so that only broadcasts from the handled intents remain.
        broadcasts.clear();
        onHandleIntent(service, load);
        // The load is not carried out; it reports CANCELLED_LOADING with no playlist id.
        assertEquals(List.of("ERROR CANCELLED_LOADING null"), broadcasts);

        // An expand that the same cancel reaches reports the cancel once and keeps that status.
        Intent expand = expandIntent();
        broadcasts.clear();
        onHandleIntent(service, expand);
        assertEquals(List.of("ERROR CANCELLED_EXPANDING " + id), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
