package net.mivorio.dev260045.app790958;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the playlist's cache check may do now: look for cached files (storage mounted) and start
 * queued downloads (storage writable and a network connected).
 */
public class NetworkState {
    private static Context context;

    /** Set by MivorioActivity.onCreate; the network is looked up through it. */
    static void setContext(Context appContext) {
        context = appContext;
    }

    /** True when the external storage with the cached files can be read. */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when downloads can start: the storage is writable and a network is connected. */
    public static boolean isDownloadAllowed() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
