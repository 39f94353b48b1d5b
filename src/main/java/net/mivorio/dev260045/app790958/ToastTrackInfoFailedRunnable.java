/*
 * Runnable that, when run, removes dialog 3 from the given Radio230578 activity, then shows a long
 * toast reporting that track info could not be fetched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class ToastTrackInfoFailedRunnable implements Runnable {
    private final Radio230578 activity;

    ToastTrackInfoFailedRunnable(Radio230578 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
