package net.mivorio.dev260045.app790958;

import android.content.Context;

/**
 * The app's title, used when a share text has nothing else to name.
 */
public class AppTitles {
    /** String resource id of the app's label, 0 when the label is not a resource. */
    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The title with the given string resource id; -1 or 0 give the app's label. */
    public static String getTitle(Context context, int index) {
        if (index == -1 || index == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(index);
    }
}
