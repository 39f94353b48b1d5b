package net.mivorio.dev260045.app790958;

final class Radio230571_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
  private final Radio230571 radio;
  private final AudioItem track;

  Radio230571_TrackInfoResultListener(final Radio230571 _radio, AudioItem _track) {
    super();
    radio = _radio;
    track = _track;
  }

  @Override
  public final void onError(String url, int type) {
    // Only types -3 and -1 keep the url in lastBadHtml. Other result types are ignored.
    if (type == -3 || type == -1) {
      radio.lastBadHtml = url;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo) {
    radio.showTrackInfo(track, shoutcastInfo);
  }
}
