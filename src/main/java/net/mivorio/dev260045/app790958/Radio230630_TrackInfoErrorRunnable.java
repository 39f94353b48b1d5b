/*
 * Drops dialog 3 on Radio230630 and shows a long toast saying that track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230630_TrackInfoErrorRunnable implements Runnable {
	final Radio230630 radio;
	
	Radio230630_TrackInfoErrorRunnable(Radio230630 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
