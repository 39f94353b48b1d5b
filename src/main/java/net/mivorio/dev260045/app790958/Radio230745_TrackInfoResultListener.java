/*
 * Routes the outcome of a StreamInfoTask2 lookup for one item: onResult hands the item and
 * ShoutcastInfo to the activity's showTrackInfo, and onError shows nothing, only storing the
 * message for certain codes.
 */
package net.mivorio.dev260045.app790958;

final class Radio230745_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
    final Radio230745 radio;
    final AudioItem item;

    Radio230745_TrackInfoResultListener(Radio230745 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update lastBadHtml. Every other code is dropped.
        if (code != -3 && code != -1) {
            return;
        }
        radio.lastBadHtml = message;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        radio.showTrackInfo(item, shoutcastinfo);
    }
}
