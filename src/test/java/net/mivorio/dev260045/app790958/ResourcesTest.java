package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layouts hold the views the screens look up, with the types they cast them to, and the track data is whole. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final LayoutInflater inflater = LayoutInflater.from(context);

    private static <T> T find(View root, int id, Class<T> type) {
        View view = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id), view);
        assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(view));
        return type.cast(view);
    }

    @Test
    public void screenLayoutsInflateWithTheirViews() {
        View main = inflater.inflate(R.layout.audio_main, null);
        assertTrue(main instanceof ScrimInsetsLinearLayout);
        assertTrue(find(main, R.id.recycler, RecyclerView.class) instanceof DetachingRecyclerView);
        find(main, R.id.contentAdLayout, LinearLayout.class);
        ViewStub stub = find(main, R.id.music_controls, ViewStub.class);
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(View.NO_ID);
        View controls = stub.inflate();
        assertTrue(controls instanceof LinearLayout);
        assertEquals(controls, main.findViewById(R.id.music_controls));
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            find(main, id, ImageButton.class);
        }
        find(main, R.id.seekbar, SeekBar.class);
        find(main, R.id.time_current, TextView.class);
        assertTrue(find(main, R.id.track_title, TextView.class) instanceof ScrollingTextView);
        main.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        main.layout(0, 0, 480, 800);
        main.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

        View info = inflater.inflate(R.layout.audio_track_info, null);
        find(info, R.id.scrollview, ScrollView.class);
        find(info, R.id.title_text, TextView.class);
        for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.album_heading, R.id.album_line,
                R.id.year_heading, R.id.year_line, R.id.shoutcast_heading, R.id.shoutcast_line,
                R.id.description_heading, R.id.description_line}) {
            find(info, id, View.class);
        }
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            find(info, id, TextView.class);
        }

        assertTrue(inflater.inflate(R.layout.refresh_progress, null) instanceof ProgressBar);

        PopupMenu popup = new PopupMenu(context, main);
        popup.getMenuInflater().inflate(R.menu.radio_list_options_menu, popup.getMenu());
        Menu menu = popup.getMenu();
        assertEquals(9, menu.size());
        for (int id : new int[] {R.id.share, R.id.refresh, R.id.goto_current_track, R.id.shuffle_mode_off,
                R.id.shuffle_mode_on, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all,
                R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
    }

    @Test
    public void everyScreenHasARowLayoutAndParallelTrackArrays() throws Exception {
        Resources res = context.getResources();
        List<String> kinds = Arrays.asList("asset", "stream", "file", "playlist");
        int expandable = 0;
        for (String name : ScreenHost.SCREENS) {
            int row = R.layout.class.getField("audio_list_row_" + name.toLowerCase()).getInt(null);
            View view = inflater.inflate(row, null);
            find(view, R.id.title, TextView.class);
            find(view, R.id.description, TextView.class);

            String[] files = res.getStringArray(array(name + "_track_files"));
            String[] types = res.getStringArray(array(name + "_track_types"));
            assertTrue(name, files.length >= 2);
            assertEquals(name, files.length, types.length);
            assertEquals(name, files.length, res.getStringArray(array(name + "_track_titles")).length);
            assertEquals(name, files.length, res.getStringArray(array(name + "_track_descriptions")).length);
            for (int i = 0; i < files.length; i++) {
                assertTrue(name + " " + types[i], kinds.contains(types[i]));
                if (types[i].equals("asset")) {
                    // openFd works only on an asset stored uncompressed.
                    AssetFileDescriptor fd = context.getAssets().openFd(name + "/" + files[i]);
                    assertTrue(fd.getLength() > 0);
                    fd.close();
                } else {
                    assertTrue(files[i], files[i].startsWith("http://127.0.0.1:8765/" + name + "/"));
                }
                if (types[i].equals("playlist")) {
                    expandable++;
                }
            }
        }
        assertEquals(13, expandable);
    }

    private static int array(String name) throws Exception {
        Field field = R.array.class.getField(name);
        return field.getInt(null);
    }
}
