/*
 * Hands a stream-info result for one AudioItem to Radio230613.showTrackInfo. On an error it
 * records the html in lastBadHtml for two of the status codes.
 */
package net.mivorio.dev260045.app790958;

final class Radio230613_TrackInfoResultListener implements StreamInfoTask2.ResultListener
{
    final Radio230613 radio;
    final AudioItem audioItem;

    Radio230613_TrackInfoResultListener(final Radio230613 param, final AudioItem param2) {
        this.radio = param;
        this.audioItem = param2;
    }

    @Override
    public final void onError(final String html, final int statusCode) {
        // Codes -3 and -1 store the html, while -2 and every other code return without touching
        // lastBadHtml.
        switch (statusCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo si) {
        radio.showTrackInfo(this.audioItem, si);
    }
}
