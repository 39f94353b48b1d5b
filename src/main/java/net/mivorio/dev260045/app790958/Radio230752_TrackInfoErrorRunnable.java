package net.mivorio.dev260045.app790958;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user that the track info could
 * not be fetched.
 */
final class Radio230752_TrackInfoErrorRunnable implements Runnable {

    final Radio230752 activity;
    Radio230752_TrackInfoErrorRunnable(Radio230752 activity) {
        this.activity = activity;
    }

    /**
     * Removes a dialog and shows a toast, so it must run on the UI thread.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
