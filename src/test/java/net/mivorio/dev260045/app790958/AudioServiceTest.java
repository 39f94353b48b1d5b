/*
 * Robolectric tests of AudioService commands on screen 230529's three-item playlist. They cover
 * play, pause, resume and stop, next and previous, track ends under each repeat mode and under
 * shuffle, an unplayable track, and waiting for a playlist manager to load a playlist. The setup
 * binds the service, hands it the playlist and registers media infos with ShadowMediaPlayer. Each
 * test sends commands through onStartCommand, runs the main looper, and checks the service's state
 * against the broadcasts the receiver collected. Advancing the main looper's clock advances
 * playback, and each track takes DURATION milliseconds.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name the service uses.
     */
    private static final String PKG = "net.mivorio.dev260045.app790958.";
    /**
     * Length in milliseconds of every track, so play(DURATION) runs exactly one track to its end.
     */
    private static final int DURATION = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast of the five registered actions, in order of delivery.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Playlist playlist;
    private AudioService service;

    /** Screen 230529's playlist, as the screen builds it: an asset, a live stream, a remote file. */
    static Playlist screenPlaylist(Context context) {
        // The id is the screen's class name, which the notification's content intent opens.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Radio230529/radio_playlist_790958_260045_230529";
        builder = builder.fromResources(context, R.array.Radio230529_track_files, R.array.Radio230529_track_titles,
                R.array.Radio230529_track_descriptions, R.array.Radio230529_track_types);
        builder.id = PKG + "Radio230529";
        return builder.build();
    }

    @Before
    public void bindAndHandOverThePlaylist() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        // Adding the default category lets broadcasts that carry it match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        playlist = screenPlaylist(context);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // Each source the player may open needs a media info, or the shadow player cannot prepare
        // it. The asset and the URIs of items 1 and 2 all last DURATION ms and prepare with no
        // delay.
        try (AssetFileDescriptor afd = context.getAssets().openFd("Radio230529/silence.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), info);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(1).uri), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(2).uri), info);

        Intent bind = new Intent(PKG + "audio.action.START", null, context, AudioService.class);
        bind.putExtra(PKG + "extra.PLAYER_TYPE", 3);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's serviceRef leads to the service instance the tests drive.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoResume(false);
    }

    private void start(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        intent.putExtra(PKG + "extra.PLAYER_TYPE", 3);
        // Every command uses start id 1 and player type 3. Idling then runs what the command
        // posted, so state and broadcasts are settled before the asserts.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(long millis) {
        // Moves the main looper's clock forward, firing whatever the player scheduled in that
        // time, such as the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PKG + "broadcast." + broadcast).equals(intent.getAction())) {
                // String.valueOf turns each extra into text, so the player type 3 compares as "3".
                values.add(String.valueOf(intent.getExtras().get(PKG + "extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playReachesPlayingAndShowsTheTitleInBroadcastAndNotification() {
        start(service.getPlayAction(), 0);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Two state changes: preparation reports Preparing, and with no preparation delay the
        // player reaches Playing within the same idle.
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("3", "3"), extras("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(Arrays.asList("Radio 230529 local"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Radio 230529 local", service.getNowPlayingText());
        assertTrue(service.hasTrack() && !service.isStreaming());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Radio 230529 local", notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent returns to the screen whose class name is the playlist id, marked as
        // coming from the notification.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PKG + "Radio230529", back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesAtItsPositionAndStopEndsPlayback() {
        start(service.getPlayAction(), 2);
        play(300);
        // After 300 ms of playback, the pause keeps the position at 300.
        start(service.getPauseAction(), 2);
        assertTrue(service.isPaused());
        assertEquals(300, service.getPosition());

        start(service.getPlayAction(), 2);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(300, service.getPosition());
        // Resuming the same track sends no second TRACK_CHANGED.
        assertEquals(1, extras("TRACK_CHANGED", "TRACK_INDEX").size());

        start(service.getStopAction(), 2);
        assertTrue(service.isStopped());
        // Stopping resets the position to -1, ends foreground mode and stops the service itself.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                extras("STATE_CHANGED", "STATE"));
    }

    @Test
    public void nextPreviousAndTrackEndsFollowRepeatAndShuffle() {
        start(service.getPlayAction(), 0);
        start(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        start(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Repeat mode, first track, then the track playing after each end (-1: stopped).
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, 1, new int[]{2, -1}},
                {Playlist.RepeatMode.ONE_TRACK, 1, new int[]{1, 1}},
                {Playlist.RepeatMode.ALL_TRACKS, 2, new int[]{0, 1}},
        };
        // Trace for OFF: play starts at track 1, its end moves to track 2, and the end of that
        // last track stops playback. ONE_TRACK replays track 1 twice. ALL_TRACKS starts at track 2
        // and wraps to 0, then to 1.
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            start(service.getPlayAction(), (Integer) c[1]);
            for (int expected : (int[]) c[2]) {
                // One DURATION of looper time plays the current track to its end exactly once.
                play(DURATION);
                String mode = c[0] + " -> " + expected;
                assertEquals(mode, expected == -1, service.isStopped());
                if (expected != -1) {
                    assertTrue(mode, service.isPlaying());
                    assertEquals(mode, expected, playlist.getCurrentIndex());
                }
            }
        }

        // Shuffle without repeat plays every track once, then stops.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Started at index 0 with shuffle on; each loop pass records the current track and then
        // plays it to its end.
        start(service.getPlayAction(), 0);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(service.isPlaying());
            played.add(playlist.getCurrentIndex());
            play(DURATION);
        }
        // Three distinct indices over three track ends means no track played twice before playback
        // stopped.
        assertEquals(3, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableTrackStopsWithAnErrorBroadcast() {
        // The shadow player throws this for item 1's URI, so preparing fails; the error message
        // names that track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("gone"));
        start(service.getPlayAction(), 1);

        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Unable to play Radio 230529 live"), extras("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void playForAPlaylistItDoesNotHoldWaitsForTheManagerToLoadIt() {
        // With no playlist, PLAY cannot start at once. The intent carries the playlist id, the
        // manager's broadcast prefix and a PendingIntent that starts the manager to load the
        // playlist.
        service.setPlaylist(null);
        Intent intent = new Intent(PKG + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(PKG + "extra.TRACK_INDEX", 2);
        intent.putExtra(PKG + "extra.PLAYLIST_ID", playlist.id);
        intent.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", PKG + "Radio230529.PlaylistManager.");
        Intent load = new Intent(PKG + "Radio230529.PlaylistManager.action.LOAD")
                .setClassName(context, PKG + "Radio230529_PlaylistManager");
        intent.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        idle();
        // The service fires the load PendingIntent, which starts the manager's service.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Handing over the loaded playlist lets the waiting PLAY start at track 2.
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(playlist, service.getPlaylist());
        assertEquals(2, playlist.getCurrentIndex());

        // The manager's NOT_LOADED ends a wait with an error.
        service.setPlaylist(null);
        service.onStartCommand(intent, 0, 2);
        // NOT_LOADED under the manager's prefix, sent with the default category, ends the wait;
        // the service then reports No playlist.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(PKG + "Radio230529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertEquals(Arrays.asList("No playlist"), extras("ERROR", "ERROR_MESSAGE"));

        // Once stopped, the service lets go of a playlist that got expanded.
        service.setPlaylist(playlist);
        // A newly built copy of the same playlist is announced as expanded.
        AudioService.onPlaylistExpanded(screenPlaylist(context));
        idle();
        assertNull(service.getPlaylist());
    }
}
