/*
 * A Runnable that removes dialog 3 from the given Radio230659 and shows a toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio230659 radio;

    UnableToGetInfoRunnable(Radio230659 radioIn) {
        radio = radioIn;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
