/*
 * Takes the TrackInfo loaded for one AudioItem and clears the screen's pending task and item. It
 * then copies the title, artist, album, year and description into the track-info fields of
 * Radio230571 and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230571_TrackInfoLoadCallback implements LoadCallback {
  private final Radio230571 radio;
  private final AudioItem track;

  Radio230571_TrackInfoLoadCallback(final Radio230571 _radio, AudioItem _track) {
    super();
    radio = _radio;
    track = _track;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.trackInfoTask = null; radio.pendingItem = null;
    radio.trackInfoTitle = track.title;
    // A null result still opens the dialog, and the empty strings replace any artist, album or
    // year left from an earlier track.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = track.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
