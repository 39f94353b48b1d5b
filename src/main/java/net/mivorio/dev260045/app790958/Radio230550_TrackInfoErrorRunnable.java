/*
 * Closes dialog 3 and shows a long toast when track info can't be fetched; it changes no
 * track-info field.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230550_TrackInfoErrorRunnable implements Runnable {
	final Radio230550 context;

	Radio230550_TrackInfoErrorRunnable(Radio230550 context) {
		this.context = context;
	}

	@Override
	public final void run() {
        context.removeDialog(3);
        Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
