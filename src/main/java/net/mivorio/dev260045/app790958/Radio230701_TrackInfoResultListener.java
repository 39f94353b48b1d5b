/*
 * Bridges a StreamInfoTask2 lookup for one audio item back to the activity: onResult hands that
 * item and the received ShoutcastInfo to showTrackInfo, while onError opens no dialog and at most
 * records the html.
 */
package net.mivorio.dev260045.app790958;

final class Radio230701_TrackInfoResultListener implements StreamInfoTask2.ResultListener
{

   Radio230701_TrackInfoResultListener(Radio230701 radio230701, final AudioItem item)
   {
      super();
      radio = radio230701;
      // The item is fixed here, so a later result is always shown for the item this listener was
      // built with.
      this.item = item;
   }
   
   @Override
   public final void onError(String html, int error)
   {
      // Only errors -3 and -1 keep the returned html, in lastBadHtml. All other codes are ignored.
      switch(error)
      {
         case -3: 
         case -1: 
            radio.lastBadHtml = html;
            return;
      }
   }

   @Override
   public final void onResult(ShoutcastInfo shoutcastinfo)
   {
      radio.showTrackInfo(item, shoutcastinfo);
   }

   private final Radio230701 radio;
   private final AudioItem item;

}
