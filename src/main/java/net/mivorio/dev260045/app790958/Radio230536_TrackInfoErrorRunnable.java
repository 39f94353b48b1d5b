/*
 * On a failed track-info lookup, closes dialog 3 and shows a long error toast; it changes no
 * track-info field or pending task.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230536_TrackInfoErrorRunnable implements Runnable {
	
	Radio230536_TrackInfoErrorRunnable(Radio230536 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dismiss the waiting dialog (id 3).
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

	final Radio230536 radio;
}
