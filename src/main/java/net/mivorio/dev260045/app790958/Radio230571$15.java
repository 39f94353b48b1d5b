package net.mivorio.dev260045.app790958;

final class Radio230571$15 implements StreamInfoTask.ResultListener {
  private final Radio230571 radio;
  private final AudioItem track;

  Radio230571$15(final Radio230571 _radio, AudioItem _track) {
    super();
    radio = _radio;
    track = _track;
  }

  @Override
  public final void onResult(String url, int type) {
    // Only types -3 and -1 keep the url in lastHtml. Other result types are ignored.
    if (type == -3 || type == -1) {
      radio.lastHtml = url;
    }
  }

  @Override
  public final void onInfo(ShoutcastInfo shoutcastInfo) {
    Radio230571.access$3100(radio, track, shoutcastInfo);
  }
}
