/*
 * Shows dialog 2 for Radio230701 when no track info is available. run removes dialog 3, clears
 * trackInfoTask and trackInfoItem, takes the title and description from the item and resets the
 * scroll offset.
 */
package net.mivorio.dev260045.app790958;

final class Radio230701_ShowTrackInfoRunnable implements Runnable
{

   Radio230701_ShowTrackInfoRunnable(Radio230701 radio230701, final AudioItem item)
   {
      super();
      radio = radio230701;
      this.item = item;
   }

   @Override
   public final void run()
   {
      
      radio.removeDialog(3);
      
      radio.trackInfoTask = null;
      radio.trackInfoItem = null;
      radio.trackInfoTitle = item.title;
      // There is no track info on this path, so artist, album, year and shoutcast are always
      // empty.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      
      radio.trackInfoScrollY = 0;
      
      // showingTrackInfo is set to true before showDialog(2), so the flag already holds when the
      // dialog is requested.
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }

   private final Radio230701 radio;
   private final AudioItem item;

}
