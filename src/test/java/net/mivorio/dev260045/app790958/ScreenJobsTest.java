package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs every screen offers, each run on every screen in ScreenHost.SCREENS and
 * driven the way a user does: rows, buttons, the toolbar menu and the rows' context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : ScreenHost.SCREENS) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    private final ScreenHost host;
    private ActivityController<Activity> controller;
    private Activity screen;

    public ScreenJobsTest(String screen) {
        host = new ScreenHost(screen);
    }

    @Before
    public void open() throws Exception {
        host.startServer();
        host.registerMedia();
        show(host.launch());
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    private void show(ActivityController<Activity> shown) throws Exception {
        controller = shown;
        screen = shown.get();
        host.until(() -> titles().equals(expectedTitles()));
        host.finishWork();
        host.settle();
    }

    /** The titles the list should show: the track titles, a playlist entry by its tracks. */
    private List<String> expectedTitles() {
        List<String> titles = new ArrayList<>();
        String[] types = host.array("_track_types");
        String[] names = host.array("_track_titles");
        for (int i = 0; i < names.length; i++) {
            if (types[i].equals("playlist")) {
                titles.addAll(Arrays.asList(ScreenHost.LIST_LIVE, ScreenHost.LIST_TRACK));
            } else {
                titles.add(names[i]);
            }
        }
        return titles;
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private TextView rowTitle(int position) {
        return row(position).findViewById(R.id.title);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            titles.add(rowTitle(i).getText().toString());
        }
        return titles;
    }

    /** The first row of a track type of the screen's data. */
    private int first(String type) {
        return Arrays.asList(host.array("_track_types")).indexOf(type);
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        host.until(() -> audio().isPlaying());
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) throws Exception {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    private AlertDialog contextMenu(int position) throws Exception {
        row(position).performLongClick();
        host.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(AlertDialog menu, int label) throws Exception {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(label).equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.settle();
    }

    /** The info dialog, once the lookup that the progress dialog stands for is done. */
    private Dialog infoDialog() throws Exception {
        host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private Dialog trackInfo(int position) throws Exception {
        pick(contextMenu(position), R.string.audio_context_menu_track_info);
        return infoDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String screenTitle() {
        return screen.getString(screen.getResources().getIdentifier(host.screen + "_activity_title",
                "string", screen.getPackageName()));
    }

    @Test
    public void opensWithItsTitleAndRows() throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screenTitle(), toolbar.getTitle());
        assertNull("no Up arrow", toolbar.getNavigationIcon());
        assertEquals(expectedTitles(), titles());
    }

    @Test
    public void playsATappedRowOrThePlayButton() throws Exception {
        int file = first("file");
        play(file);
        assertEquals(expectedTitles().get(file), audio().getCurrentItem().title);
        assertTrue(text(R.id.track_title).contains(expectedTitles().get(file)));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:01", text(R.id.time_current));
        tap(R.id.stop);
        assertTrue(audio().isStopped() && shown(R.id.play) && !shown(R.id.pause));
        tap(R.id.play);
        host.until(() -> audio().isPlaying());
        assertEquals(expectedTitles().get(file), audio().getCurrentItem().title);
    }

    @Test
    public void pausesWithTheTimeBlinkingResumesAndStops() throws Exception {
        play(first("file"));
        tap(R.id.pause);
        assertTrue(audio().isPaused() && shown(R.id.play) && !shown(R.id.pause));
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(time.getVisibility() != before);
        tap(R.id.play);
        host.until(() -> audio().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        menu(R.id.stop);
        assertTrue(audio().isStopped() && shown(R.id.play));
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainAfterARotation() throws Exception {
        int file = first("file");
        show(host.launch(new Intent(screen.getIntent()).putExtra("AutoPlayTrack", file)));
        host.until(() -> audio().isPlaying());
        assertEquals(expectedTitles().get(file), audio().getCurrentItem().title);
        tap(R.id.pause);
        screen = host.rotate(controller);
        assertTrue(audio().isPaused());
    }

    @Test
    public void previousAndNextGoThroughTheServiceOrMoveTheList() throws Exception {
        List<String> titles = expectedTitles();
        // Another screen's list plays, so next only moves this list's current track.
        audio().setPlaylist(new Playlist.PlaylistBuilder("another screen", "").addTracks(
                new String[]{ScreenHost.BASE + "/other.mp3"}, new String[]{"other"},
                new String[]{""}, new String[]{"file"}).build());
        tap(R.id.next);
        assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());
        tap(R.id.play);
        host.until(() -> audio().isPlaying());
        assertEquals(titles.get(1), audio().getCurrentItem().title);
        tap(R.id.next);
        host.until(() -> audio().isPlaying());
        assertEquals(titles.get(2), audio().getCurrentItem().title);
        tap(R.id.prev);
        host.until(() -> audio().isPlaying());
        assertEquals(titles.get(1), audio().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreKeptAndHandedToThePlayingList() throws Exception {
        play(first("file"));
        SharedPreferences prefs = screen.getSharedPreferences(
                "net.mivorio.dev260045.app790958.AudioActivity", Context.MODE_PRIVATE);
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        tap(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        tap(R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void sharesWhatPlaysElseTheListsTrack() throws Exception {
        menu(R.id.share);
        assertTrue(shared().contains(expectedTitles().get(0)));
        int file = first("file");
        play(file);
        menu(R.id.share);
        String shared = shared();
        assertTrue(shared, shared.startsWith(screen.getString(R.string.listening_to, "")));
        assertTrue(shared, shared.contains(expectedTitles().get(file)));
        assertTrue(shared, shared.contains(host.array("_track_files")[file]));
    }

    @Test
    public void trackMenuShowsInfoAndShares() throws Exception {
        int stream = first("stream");
        String title = expectedTitles().get(stream);
        AlertDialog menu = contextMenu(stream);
        assertEquals(title, String.valueOf(shadowOf(menu).getTitle()));
        host.hold();
        pick(menu, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.release();
        Dialog info = infoDialog();
        assertTrue(text(info, R.id.title_text).startsWith(title));
        assertTrue(text(info, R.id.title_text).endsWith(ScreenHost.SONG));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        info.dismiss();
        pick(contextMenu(stream), R.string.audio_context_menu_share);
        assertTrue(shared().contains(title));
    }

    @Test
    public void aFilesInfoShowsItsTitleAndDescription() throws Exception {
        int file = first("file");
        Dialog info = trackInfo(file);
        assertEquals(expectedTitles().get(file), text(info, R.id.title_text));
        assertEquals(host.array("_track_descriptions")[file], text(info, R.id.description_text));
        assertEquals("", text(info, R.id.shoutcast_text));
    }

    @Test
    public void aFailedStatusLookupShowsTheTrackAndIsNotRepeated() throws Exception {
        host.statusPage = null;
        int stream = first("stream");
        Dialog info = trackInfo(stream);
        assertEquals(expectedTitles().get(stream), text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        info.dismiss();
        assertEquals(1, host.statusRequests.get());
        pick(contextMenu(stream), R.string.audio_context_menu_track_info);
        assertEquals(expectedTitles().get(stream), text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(1, host.statusRequests.get());
    }

    @Test
    public void refreshExpandsWithTheSpinnerOnlyForAnExpandableList() throws Exception {
        MenuItem refresh = menuItem(R.id.refresh);
        if (first("playlist") < 0) {
            assertNull(refresh);
            return;
        }
        File saved = new File(screen.getFilesDir(), host.screen + "_playlist.json");
        host.finishWork();
        assertTrue(saved.delete());
        host.hold();
        menu(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.release();
        host.until(() -> refresh.getActionView() == null);
        assertEquals(expectedTitles(), titles());
        host.until(saved::exists);
    }

    @Test
    public void rotationBringsBackTheInfoDialogItsScrollAndTheRefresh() throws Exception {
        Dialog info = trackInfo(first("stream"));
        String title = text(info, R.id.title_text);
        ((ScrollView) info.findViewById(R.id.scrollview)).scrollTo(0, 7);
        boolean expandable = first("playlist") >= 0;
        if (expandable) {
            host.hold();
            menu(R.id.refresh);
            host.until(() -> host.waiting.get() > 0);
        }
        screen = host.rotate(controller);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(7, restored.findViewById(R.id.scrollview).getScrollY());
        if (expandable) {
            assertNotNull(menuItem(R.id.refresh).getActionView());
            host.release();
            host.until(() -> menuItem(R.id.refresh).getActionView() == null);
        }
    }

    @Test
    public void notificationShowsWhatPlaysAndReturnsToTheScreen() throws Exception {
        int file = first("file");
        play(file);
        NotificationManager manager =
                (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.toString().contains(expectedTitles().get(file)));
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getClass().getName(), back.getComponent().getClassName());
        show(host.launch(back));
        assertEquals(screenTitle(), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertFalse(screen.isFinishing());
    }
}
