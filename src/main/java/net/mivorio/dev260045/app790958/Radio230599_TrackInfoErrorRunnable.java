/*
 * Drops dialog 3 on the given Radio230599 and shows a long toast telling the user that track info
 * was unavailable.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230599_TrackInfoErrorRunnable
        implements Runnable {

    final Radio230599 radio;

    Radio230599_TrackInfoErrorRunnable(Radio230599 aRadio) {
        radio = aRadio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
