/*
 * Takes the TrackInfo loaded for one AudioItem and clears metadataTask and pendingTrackItem on
 * Radio230592. It then writes the track-info fields and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230592_TrackInfoLoadCallback implements LoadCallback {
  final Radio230592 radio;
  final AudioItem item;
  
  Radio230592_TrackInfoLoadCallback(Radio230592 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public void onLoaded(TrackInfo info) {
    radio.removeDialog(3);
    radio.metadataTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    // Title and description come from the item either way. Only artist, album and year depend on
    // info, and a null info makes them empty.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

}
