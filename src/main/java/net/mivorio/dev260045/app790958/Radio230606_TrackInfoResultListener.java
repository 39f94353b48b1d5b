/*
 * Forwards a stream-info result for one AudioItem to Radio230606.showTrackInfo. On an error it
 * keeps the html in lastHtml, but only for codes -3 and -1.
 */
package net.mivorio.dev260045.app790958;

final class Radio230606_TrackInfoResultListener implements StreamInfoTask2.ResultListener {

    final Radio230606 owner;
    final AudioItem item;

    Radio230606_TrackInfoResultListener(Radio230606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String errorHtml, final int statusCode) {
        // Other codes, such as -2, leave lastHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastHtml = errorHtml;
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }
}
