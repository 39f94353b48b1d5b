// Plain stand-in for the ad service, which cannot be had here: it loads nothing and leaves the
// ad layout empty.
package net.mivorio.dev260045.app790958;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    /** Would load the content ad into the layout; loads nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would reset the ad state when a screen restarts; there is none. */
    public static void reset() {
    }
}
