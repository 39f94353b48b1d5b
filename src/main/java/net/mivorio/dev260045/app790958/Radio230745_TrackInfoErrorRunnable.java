/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched; no track info
 * field or dialog 2 is touched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230745_TrackInfoErrorRunnable implements Runnable {
    final Radio230745 radio;

    Radio230745_TrackInfoErrorRunnable(Radio230745 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
