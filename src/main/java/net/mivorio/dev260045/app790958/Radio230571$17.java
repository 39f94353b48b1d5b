package net.mivorio.dev260045.app790958;

final class Radio230571$17 implements Runnable {
  private final Radio230571 radio;
  private final AudioItem track;

  Radio230571$17(final Radio230571 _radio, AudioItem _track) {
    super();
    radio = _radio;
    track = _track;
  }

  @Override
  public final void run() {
    // This sets the same fields as a null result in Radio230571$16. Here access$5500 runs before
    // the fields are set rather than after.
    radio.removeDialog(3);
    Radio230571.access$5300(radio);
    Radio230571.access$5500(radio);
    radio.trackInfoTitle = track.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = track.description;
    Radio230571.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
