/*
 * Failure path for the track info lookup of Radio230652. run removes dialog 3 and reports the
 * failure in a toast, and it leaves every track info field untouched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230652_TrackInfoErrorRunnable
implements Runnable {
    final  Radio230652    radio;

    Radio230652_TrackInfoErrorRunnable(Radio230652 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
