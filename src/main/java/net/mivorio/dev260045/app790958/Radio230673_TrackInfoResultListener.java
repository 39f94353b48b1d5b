/*
 * Passes a stream info query's outcome for one audio item to the screen: results go to
 * showTrackInfo, and error text goes to lastBadHtml.
 */
package net.mivorio.dev260045.app790958;

final class Radio230673_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
    final Radio230673 radio;
    final AudioItem item;

    Radio230673_TrackInfoResultListener(Radio230673 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onError(String html, int status) {
        // Keep the raw response only for these two statuses.
        switch (status) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.radio.showTrackInfo(item, result);
    }
}
