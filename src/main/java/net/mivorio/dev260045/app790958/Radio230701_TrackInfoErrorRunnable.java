/*
 * Dismisses dialog 3 on the screen, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230701_TrackInfoErrorRunnable implements Runnable
{

   Radio230701_TrackInfoErrorRunnable(Radio230701 radio230701)
   {
      super();
      radio = radio230701;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   /**
    * Set once in the constructor. It is also the Context the toast is built with.
    */
   private final Radio230701 radio;
}
