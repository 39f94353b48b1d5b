/*
 * Removes dialog 3 from the owning Radio230606 and shows a long toast saying that track info could
 * not be retrieved.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230606_TrackInfoErrorRunnable implements Runnable {

    final Radio230606 owner;

    Radio230606_TrackInfoErrorRunnable(Radio230606 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
