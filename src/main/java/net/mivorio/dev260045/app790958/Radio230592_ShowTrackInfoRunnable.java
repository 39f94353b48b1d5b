package net.mivorio.dev260045.app790958;

final class Radio230592_ShowTrackInfoRunnable implements Runnable {
  final Radio230592 radio;
  final AudioItem item;
  
  Radio230592_ShowTrackInfoRunnable(Radio230592 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  /**
   * This fills the same fields as a null result in Radio230592_TrackInfoLoadCallback: blank artist, album, year and
   * Shoutcast, with title and description taken from the item.
   */
  @Override
  public void run() {
    radio.removeDialog(3);
    radio.metadataTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
