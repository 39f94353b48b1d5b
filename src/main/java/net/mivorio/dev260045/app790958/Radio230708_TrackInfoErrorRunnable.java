/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230708_TrackInfoErrorRunnable implements Runnable {
	final Radio230708 radio;

	Radio230708_TrackInfoErrorRunnable(Radio230708 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
