/*
 * Drops dialog 3 on the bound Radio230571 and shows a long toast saying that track info could not
 * be fetched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230571_TrackInfoErrorRunnable implements Runnable {
  private final Radio230571 radio;

  Radio230571_TrackInfoErrorRunnable(final Radio230571 _radio) {
    super();
    radio = _radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
