/*
 * Drops dialog 3 on the given Radio230613 and shows a long toast saying that track info could not
 * be fetched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230613_TrackInfoErrorRunnable implements Runnable
{
    final Radio230613 radio;

    Radio230613_TrackInfoErrorRunnable(final Radio230613 param) {
        this.radio = param;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
