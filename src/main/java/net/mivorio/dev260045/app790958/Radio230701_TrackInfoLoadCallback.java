/*
 * Fills the screen's track info fields for one audio item after its info loads, then shows dialog
 * 2. Title and description come from the item, not from the loaded info.
 */
package net.mivorio.dev260045.app790958;

final class Radio230701_TrackInfoLoadCallback implements LoadCallback
{

   Radio230701_TrackInfoLoadCallback(Radio230701 radio230701, final AudioItem item)
   {
      super();
      radio = radio230701;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo trackInfo)
   {
      radio.removeDialog(3);
     
      // The task and item references are cleared before any field is refilled.
      radio.trackInfoTask = null;
      radio.trackInfoItem = null;
      radio.trackInfoTitle = item.title;
      // A null trackInfo blanks artist, album and year to empty strings, for example after a
      // failed lookup.
      if(trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      } else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      // The flag is set before showDialog runs.
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }

   private final Radio230701 radio;
   private final AudioItem item;

}
