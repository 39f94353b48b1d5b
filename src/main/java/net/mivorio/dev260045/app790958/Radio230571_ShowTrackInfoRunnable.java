/*
 * Shows the track-info dialog for one track with no looked-up metadata: title and description come
 * from the track, the other text fields are blanked, and dialog 2 opens.
 */
package net.mivorio.dev260045.app790958;

final class Radio230571_ShowTrackInfoRunnable implements Runnable {
  private final Radio230571 radio;
  private final AudioItem track;

  Radio230571_ShowTrackInfoRunnable(final Radio230571 _radio, AudioItem _track) {
    super();
    radio = _radio;
    track = _track;
  }

  @Override
  public final void run() {
    // This sets the same fields as a null result in Radio230571_TrackInfoLoadCallback.
    radio.removeDialog(3);
    radio.trackInfoTask = null; radio.pendingItem = null;
    radio.trackInfoTitle = track.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = track.description;
    // The stored scroll offset is reset to 0 for the new track.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
