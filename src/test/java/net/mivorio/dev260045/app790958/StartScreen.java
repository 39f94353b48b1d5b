/*
 * Runs one screen end to end and prints a plain-text view of it. The host's server is started,
 * media is registered and the screen's activity is launched. The test then waits until the
 * recycler has rows, lays it out at 480 by 800 so rows become child views, and prints the toolbar
 * title, each row's text, the now-playing title and time, and whether play, pause and stop are
 * visible. The host is closed in finally, so a failed wait still releases it.
 */
package net.mivorio.dev260045.app790958;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README, Start): launches the screen named by -Dscreen (Radio230522 by
 * default) through its launcher entry under Robolectric and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost(System.getProperty("screen", "Radio230522"));
        host.startServer();
        try {
            host.registerMedia();
            Activity activity = host.launch().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // Without a measure and layout pass the recycler creates no child views, and the row
            // loop below would print nothing.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println(activity.getClass().getSimpleName() + ": " + toolbar.getTitle()
                    + ((toolbar.getNavigationIcon() != null) ? "  (Up arrow)" : ""));
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
            }
            System.out.println("  now playing: " + texts(activity.findViewById(R.id.track_title))
                    + "  time: " + texts(activity.findViewById(R.id.time_current)));
            System.out.println("  play " + shown(activity, R.id.play) + ", pause "
                    + shown(activity, R.id.pause) + ", stop " + shown(activity, R.id.stop));
        } finally {
            host.close();
        }
    }

    private static String shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view counts as hidden, as does one that is INVISIBLE or GONE.
        return (view != null) && (view.getVisibility() == View.VISIBLE) ? "shown" : "hidden";
    }

    /**
     * Joins the text of every non-empty TextView under the view, depth first, with " | ". A row
     * with title A and an empty subtitle gives "A", and a view with no text gives the empty
     * string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
