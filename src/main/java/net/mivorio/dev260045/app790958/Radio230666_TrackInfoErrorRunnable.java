/*
 * Failure path for Radio230666. run removes dialog 3 and shows a long toast instead of dialog 2.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230666_TrackInfoErrorRunnable implements Runnable {
		private final Radio230666 radio;
		Radio230666_TrackInfoErrorRunnable(Radio230666 radio) {
			this.radio = radio;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
