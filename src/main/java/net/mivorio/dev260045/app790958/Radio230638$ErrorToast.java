/*
 * Runnable that removes dialog 3 of Radio230638 and shows a long toast saying track info could not
 * be fetched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230638$ErrorToast implements Runnable {

	final Radio230638 radio;

	Radio230638$ErrorToast(Radio230638 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
