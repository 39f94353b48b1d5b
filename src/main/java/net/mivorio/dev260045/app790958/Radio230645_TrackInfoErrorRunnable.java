/*
 * Drops dialog 3 on Radio230645 and shows a toast saying that track info could not be fetched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230645_TrackInfoErrorRunnable implements Runnable {

	Radio230645_TrackInfoErrorRunnable(Radio230645 outer) {
		this.outer = outer;
	}

	/**
	 * @see java.lang.Runnable#run
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		// The duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio230645 outer;

}
