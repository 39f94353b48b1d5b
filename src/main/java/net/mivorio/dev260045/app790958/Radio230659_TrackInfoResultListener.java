/*
 * Forwards a stream-info result for one AudioItem to Radio230659.showTrackInfo. On an error it
 * stores the html in lastBadHtml, but only for codes -3 and -1.
 */
package net.mivorio.dev260045.app790958;

final class Radio230659_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
    final Radio230659 radio;
    final AudioItem item;

    Radio230659_TrackInfoResultListener(Radio230659 radioIn, AudioItem itemIn) {
        radio = radioIn;
        item = itemIn;
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            // Any other code, for example -2, returns without changing lastBadHtml.
            default:
                return;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
}
