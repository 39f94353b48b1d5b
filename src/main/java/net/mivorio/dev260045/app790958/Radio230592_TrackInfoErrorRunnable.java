/*
 * Drops dialog 3 on Radio230592 and shows a long toast saying that track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230592_TrackInfoErrorRunnable implements Runnable {
  final Radio230592 radio;
  
  Radio230592_TrackInfoErrorRunnable(Radio230592 radio) {
    this.radio = radio;
  }

  @Override
  public void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
