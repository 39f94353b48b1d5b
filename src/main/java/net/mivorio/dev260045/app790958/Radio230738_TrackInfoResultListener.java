/*
 * Carries the outcome of a StreamInfoTask2 lookup back to the activity for the item given at
 * construction: onResult passes that item and the ShoutcastInfo to showTrackInfo, and onError
 * opens no dialog, at most recording the page.
 */
package net.mivorio.dev260045.app790958;

final class Radio230738_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
    final Radio230738 this$0;
    final AudioItem val$item;

    Radio230738_TrackInfoResultListener(Radio230738 radioToShoutcastListener, AudioItem item) {
        this.this$0 = radioToShoutcastListener;
        this.val$item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the page; any other reason leaves the earlier lastBadHtml
        // unchanged.
        if (reason == -3 || reason == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
