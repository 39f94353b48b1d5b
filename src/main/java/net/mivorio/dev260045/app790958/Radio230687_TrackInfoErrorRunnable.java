/*
 * Failure path for Radio230687. run removes dialog 3 and shows a long toast, and it changes no
 * track info fields.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230687_TrackInfoErrorRunnable implements Runnable {
    final Radio230687 outer;

	Radio230687_TrackInfoErrorRunnable(Radio230687 outer) { this.outer = outer; }

	@Override
	public void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
