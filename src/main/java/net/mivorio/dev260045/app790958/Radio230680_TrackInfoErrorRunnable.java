package net.mivorio.dev260045.app790958;

import android.widget.Toast;

/**
 * Handler of track info errors
 */
final class Radio230680_TrackInfoErrorRunnable implements Runnable {
	
	final Radio230680 radio;
	
	/**
	 * Constructs.
	 * 
	 * @param radio The enclosing Activity.
	 */
	Radio230680_TrackInfoErrorRunnable(final Radio230680 radio) {
		this.radio = radio;
	}
	
	/** Removes the request dialog and shows a toast */ 
	@Override
	public final void run() {
		// Only dialog 3 is removed. No track info dialog is shown, only the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
