/*
 * Passes a stream-info result for one AudioItem to Radio230592.fetchTrackInfo. For two of the
 * error codes it keeps the error text in lastBadHtml.
 */
package net.mivorio.dev260045.app790958;

final class Radio230592_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
  final Radio230592 radio;
  final AudioItem item;
  
  Radio230592_TrackInfoResultListener(Radio230592 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public void onError(String reason, int code) {
    // Only result codes -3 and -1 keep the message.
    if (code == -3) {
      radio.lastBadHtml = reason;
    } else if (code == -1) {
      radio.lastBadHtml = reason;
    }
  }

  @Override
  public void onResult(ShoutcastInfo shoutcast) {
    radio.fetchTrackInfo(item, shoutcast);
  }
}
