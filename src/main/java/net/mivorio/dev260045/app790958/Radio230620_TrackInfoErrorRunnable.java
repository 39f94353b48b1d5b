/*
 * Drops dialog 3 on the Radio230620 passed in and shows a long toast saying that track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230620_TrackInfoErrorRunnable implements Runnable {
    final Radio230620 radio;

    Radio230620_TrackInfoErrorRunnable(Radio230620 fragment) {
        this.radio = fragment;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
