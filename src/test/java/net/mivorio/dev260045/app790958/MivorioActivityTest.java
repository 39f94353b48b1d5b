/*
 * Builds a minimal MivorioActivity subclass through Robolectric's full lifecycle and checks three
 * base-class duties. The toolbar must show the title set in onCreate, and the menu built through
 * the base helper must reach the toolbar once the looper runs. onDelayedAdLoad must fire exactly
 * once, and only after time passes. Screen answers each hook with fixed values or resources and
 * counts its delayed ad loads.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** A minimal screen, written the way the real screens use the base class. */
    public static class Screen extends MivorioActivity {
        /**
         * Static, so every Screen instance shares one checker.
         */
        private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        int delayedAdLoads;

        @Override protected boolean isDetailActivity() { return false; }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        /**
         * The argument "material" is passed to the checker as it stands.
         */
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio230522_activity_title); }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        /**
         * super runs first so the base behaviour is kept; the counter only observes the calls.
         */
        @Override public void onDelayedAdLoad() { super.onDelayedAdLoad(); delayedAdLoads++; }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set after super.onCreate; the test reads this title back from the R.id.toolbar view.
            setToolbarTitle(R.string.Radio230522_activity_title);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            menu.add(Menu.NONE, R.id.stop, Menu.NONE, "Stop");
            // The stop item is added before the base helper runs; the test then expects it in the
            // toolbar menu.
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }
    }

    @Test
    public void screenGetsToolbarMenuAndDelayedAdLoad() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Radio 230522", toolbar.getTitle().toString());
        // The menu is checked only after pending main-looper tasks have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(toolbar.getMenu().findItem(R.id.stop));
        // After setup and idle the delayed load has not run yet, so it is not posted to run
        // immediately.
        assertEquals(0, screen.delayedAdLoads);
        // Advancing the clock by 3 seconds must run the delayed load exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, screen.delayedAdLoads);
    }
}
