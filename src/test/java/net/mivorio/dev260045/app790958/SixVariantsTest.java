package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The six variants without a screen of their own: their track-info listener classes
 * (stream status, tags, fallback, error) run against their activity class.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SixVariantsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> variants() {
        return Arrays.asList(new Object[][] {
                {"Radio230536", "Radio230536_TrackInfoResultListener", "Radio230536_TrackInfoLoadCallback", "Radio230536_ShowTrackInfoRunnable", "Radio230536_TrackInfoErrorRunnable"},
                {"Radio230543", "PlaybackListener", "TrackInfoCallback", "ShowTrackInfoTask", "TrackInfoFailureToast"},
                {"Radio230571", "Radio230571_TrackInfoResultListener", "Radio230571_TrackInfoLoadCallback", "Radio230571_ShowTrackInfoRunnable", "Radio230571_TrackInfoErrorRunnable"},
                {"Radio230645", "StreamInfoResultListener", "Radio230645_TrackInfoLoadCallback", "FallbackTrackInfoRunnable", "Radio230645_TrackInfoErrorRunnable"},
                {"Radio230652", "Radio230652_TrackInfoResultListener", "Radio230652_TrackInfoLoadCallback", "Radio230652_ShowTrackInfoRunnable", "Radio230652_TrackInfoErrorRunnable"},
                {"Radio230680", "Radio230680_TrackInfoResultListener", "Radio230680_TrackInfoLoadCallback", "Radio230680_ShowTrackInfoRunnable", "Radio230680_TrackInfoErrorRunnable"}});
    }

    private final String screen;
    private final String[] listeners;

    public SixVariantsTest(String screen, String stream, String tags, String fallback, String error) {
        this.screen = screen;
        this.listeners = new String[] {stream, tags, fallback, error};
    }

    /** A listener class of the variant, made through its one constructor. */
    private static Object create(String name, Object... args) throws Exception {
        Constructor<?> constructor = Class.forName(SixVariantsTest.class.getPackage().getName() + "." + name)
                .getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    /** Shows the progress dialog (3) as a lookup starts. */
    private static void progress(Activity activity) {
        activity.showDialog(3);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
    }

    /**
     * The track info dialog (2), shown in place of the progress dialog. (Robolectric's removeDialog
     * only forgets a dialog, without dismissing it, so the removal is checked there.)
     */
    private static Dialog info(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Closes dialog 2. Robolectric prepares a dialog only when it makes it, not on every
     * showDialog as Android does, so the dialog is also dropped to be made and filled again.
     */
    private static void close(Activity activity, Dialog info) {
        info.dismiss();
        activity.removeDialog(2);
    }

    /** The text of a section of the dialog, null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listenersFillAndShowTheTrackInfoDialogOrTheErrorToast() throws Exception {
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        AudioItem item = new AudioItem("http://127.0.0.1:8765/" + screen + "/live", "Title", "About it",
                AudioItem.TrackType.STREAM);

        // Stream status: error -1 keeps the looked-up URL, -2 is dropped; the result fills the
        // title and the Shoutcast section.
        StreamInfoTask2.ResultListener stream = (StreamInfoTask2.ResultListener) create(listeners[0], activity, item);
        progress(activity);
        stream.onError(item.uri, -1);
        stream.onError("http://127.0.0.1:8765/other", -2);
        assertEquals(item.uri, ((TrackInfoScreen) activity).lastBadHtml);
        stream.onResult(new ShoutcastInfo(5, 1, 9, 100, 3, 128, "Song"));
        Dialog info = info(activity);
        assertEquals("Title\n\nSong", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 5 (3 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("About it", text(info, R.id.description_text));
        close(activity, info);

        // Tags: artist, album and year shown, the Shoutcast section cleared.
        progress(activity);
        TrackInfo tags = new TrackInfo();
        tags.artist = "Artist";
        tags.album = "Album";
        tags.year = "1999";
        ((LoadCallback) create(listeners[1], activity, item)).onLoaded(tags);
        info = info(activity);
        assertEquals("Title", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        close(activity, info);

        // Fallback: the item's title and description alone.
        progress(activity);
        ((Runnable) create(listeners[2], activity, item)).run();
        info = info(activity);
        assertEquals("Title", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("About it", text(info, R.id.description_text));
        close(activity, info);

        // Error: the toast, and no track info dialog.
        progress(activity);
        ((Runnable) create(listeners[3], activity)).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(info.isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
