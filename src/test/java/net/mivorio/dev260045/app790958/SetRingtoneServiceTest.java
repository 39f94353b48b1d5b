/*
 * Checks under Robolectric that SetRingtoneService stores a track in the media store and makes it
 * the default ringtone, notification or alarm sound, or broadcasts an error when it cannot. Before
 * each test, a local receiver is registered for the service's two result actions. setSound builds
 * the service with an intent carrying the item, folder and sound type, calls onHandleIntent
 * directly, and idles the main looper so the broadcast arrives, then returns the latest one. The
 * first test serves one track from a loopback HTTP server, so both the asset and the remote
 * download paths are exercised.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names sent to and from the service are this prefix plus a suffix such as
     * RINGTONE_SET.
     */
    private static final String PREFIX = "net.mivorio.dev260045.app790958.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; setSound reads only the last one, so earlier
     * results in the same test stay here but are ignored.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Playlist playlist = AudioServiceTest.screenPlaylist(context);

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter matches only intents whose categories all appear in it, so adding
        // CATEGORY_DEFAULT lets a broadcast carrying that category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the screens do and returns its broadcast. */
    private Intent setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread rather than through startService, so the work is
        // finished when this line returns; create() runs the service's onCreate first.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so the receiver sees the broadcast
        // only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // If the service sent nothing, this throws IndexOutOfBoundsException and the test fails.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Counts bytes by reading one at a time until -1, and closes the stream it is given; the
     * remote track's four served bytes give 4.
     */
    private static int size(InputStream in) throws Exception {
        try (InputStream input = in) {
            int size = 0;
            while (input.read() != -1) {
                size++;
            }
            return size;
        }
    }

    @Test
    public void setsAnAssetOrRemoteTrackAsEachKindOfSound() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the track URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Radio230529/track.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{1, 2, 3, 4});
            }
        });
        server.start();
        try {
            AudioItem remote = new Playlist.PlaylistBuilder("remote", "Remote").addTracks(
                    new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/Radio230529/track.mp3"},
                    new String[]{"Remote"}, new String[]{""}, new String[]{"file"}).build().getItem(0);
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    MediaStore.Audio.AudioColumns.IS_ALARM};
            String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
            // Index i pairs a sound type with its media-store flag, expected folder, track and
            // expected size. The notification gets the remote track and must hold the 4 served
            // bytes. The ringtone and alarm use the playlist's first item, whose stored copy must
            // be as long as silence.wav.
            AudioItem[] tracks = {playlist.getItem(0), remote, playlist.getItem(0)};
            int assetSize = size(context.getAssets().open("Radio230529/silence.wav"));
            int[] sizes = {assetSize, 4, assetSize};
            for (int i = 0; i < types.length; i++) {
                Intent result = setSound(tracks[i], playlist.folder, types[i]);

                assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
                // The type's default URI must point at a media-store row whose relative path is
                // the type's folder and whose flag column is 1.
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
                try (Cursor entry = context.getContentResolver().query(sound,
                        new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flags[i]}, null, null, null)) {
                    assertTrue(entry.moveToFirst());
                    assertEquals(folders[i], entry.getString(0));
                    assertEquals(1, entry.getInt(1));
                }
                assertEquals(sizes[i], size(context.getContentResolver().openInputStream(sound)));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMissingFileGivesAnErrorAndLeavesTheSoundAlone() {
        // The folder differs from the playlist's own, so the error message must name silence.wav
        // and no default ringtone may be recorded.
        Intent result = setSound(playlist.getItem(0), "Radio230000", RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "ERROR", result.getAction());
        assertTrue(result.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE").contains("silence.wav"));
        // Null means no default ringtone URI was ever stored, so a failed copy leaves the setting
        // untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
