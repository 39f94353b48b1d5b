/*
 * Dismisses dialog 3 on the screen, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230715_TrackInfoErrorRunnable implements Runnable
{
	final Radio230715 radio;

	Radio230715_TrackInfoErrorRunnable(final Radio230715 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
