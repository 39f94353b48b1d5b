/*
 * Closes dialog 3 and reports a failed track-info lookup with a long toast, using the Radio230585
 * screen as Context.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230585_TrackInfoErrorRunnable implements Runnable {
	final Radio230585 radio;

	Radio230585_TrackInfoErrorRunnable(Radio230585 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
   		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
