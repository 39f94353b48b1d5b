/*
 * Delivers a StreamInfoTask2 outcome for one audio item to Radio230599: a result opens the
 * track-info dialog, an error at most stores its html.
 */
package net.mivorio.dev260045.app790958;

final class Radio230599_TrackInfoResultListener
        implements StreamInfoTask2.ResultListener {

    final Radio230599 radio;
    final AudioItem item;

    Radio230599_TrackInfoResultListener(Radio230599 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    @Override
    public void onError(String html, int resultState) {
        // Only states -3 and -1 store the returned html in lastBadHtml. Every other state leaves
        // it unchanged.
        switch (resultState) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(ShoutcastInfo shoutcastInfo) {
        // Passes the item captured at construction, matching the result to the item it was
        // requested for.
        radio.showTrackInfoDialog(this.item, shoutcastInfo);
    }

}
