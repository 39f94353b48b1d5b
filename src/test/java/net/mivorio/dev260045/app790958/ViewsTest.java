/*
 * Robolectric tests for the app's custom views. The first test builds each scrim-insets layout
 * with and without an inset colour and applies top and bottom insets. It then checks that only the
 * coloured one starts drawing, and only over the inset bands. The second test attaches a recycler
 * view and a scrolling title to a live activity. It checks that the title reports focus even after
 * the window loses it, and that the list drops its adapter once removed.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The project's own views that the layouts use. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scrimLayoutsDrawTheScrimOverTheInsetsOnly() {
        AttributeSet scrim = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        AttributeSet none = Robolectric.buildAttributeSet().build();
        // Each row pairs a layout given the opaque green inset colour with one given no
        // attributes.
        ViewGroup[][] layouts = {
            {new ScrimInsetsFrameLayout(context, scrim), new ScrimInsetsFrameLayout(context, none)},
            {new ScrimInsetsLinearLayout(context, scrim), new ScrimInsetsLinearLayout(context, none)},
            {new ScrimInsetsRelativeLayout(context, scrim), new ScrimInsetsRelativeLayout(context, none)},
        };
        for (ViewGroup[] pair : layouts) {
            for (ViewGroup layout : pair) {
                // An exact 100 by 100 size keeps the bitmap's pixel positions lined up with the
                // layout.
                layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
                layout.layout(0, 0, 100, 100);
                assertTrue(layout.willNotDraw());
            }
            // Rect takes left, top, right, bottom, so the bands are rows 0 to 9 and 80 to 99.
            Rect insets = new Rect(0, 10, 0, 20);
            fit(pair[0], insets);
            fit(pair[1], insets);
            assertFalse(pair[0].willNotDraw());
            assertTrue(pair[1].willNotDraw());
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            pair[0].draw(new Canvas(bitmap));
            // Row 5 lies in the top band and row 90 in the bottom band, while row 50 lies between
            // them and stays 0, fully transparent.
            assertEquals(Color.GREEN, bitmap.getPixel(50, 5));
            assertEquals(Color.GREEN, bitmap.getPixel(50, 90));
            assertEquals(0, bitmap.getPixel(50, 50));
        }
    }

    /**
     * fitSystemWindows is protected on View, so the call is made through each concrete type;
     * anything unmatched is cast to the relative layout.
     */
    private static void fit(ViewGroup layout, Rect insets) {
        if (layout instanceof ScrimInsetsFrameLayout) {
            ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        } else if (layout instanceof ScrimInsetsLinearLayout) {
            ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        } else {
            ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
        }
    }

    @Test
    public void listDropsItsAdapterOnDetachAndTitleStaysFocused() {
        // A set-up activity gives the views a window to attach to, which the focus and detach
        // checks rely on.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_radio230522));
        ScrollingTextView title = new ScrollingTextView(activity);
        root.addView(list);
        root.addView(title);
        // The title reports focus without ever requesting it.
        assertTrue(title.isFocused());
        title.onWindowFocusChanged(false);
        assertTrue(title.isFocused());
        // Removing the list detaches it from the window, which clears its adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
