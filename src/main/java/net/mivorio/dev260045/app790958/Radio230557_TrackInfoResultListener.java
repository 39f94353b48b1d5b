/*
 * Stream-info listener that hands a found result, with its held item, to the activity's
 * fetchTrackInfo; errors only store the response text.
 */
package net.mivorio.dev260045.app790958;

final class Radio230557_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
    final Radio230557 this$0;
    final AudioItem val$item;

    Radio230557_TrackInfoResultListener(final Radio230557 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String lastHtml, final int i) {
        // Only codes -3 and -1 keep the text; other codes leave lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = lastHtml;
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.this$0.fetchTrackInfo(this.val$item, shoutcastInfo);
    }
}
