/*
 * Passes a stream info query's outcome for one audio item to the screen: a result goes to
 * showTrackInfoDialog with the item, and error text may be stored in lastBadHtml.
 */
package net.mivorio.dev260045.app790958;

final class Radio230687_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
    final Radio230687 outer;
	final AudioItem item;

	Radio230687_TrackInfoResultListener(Radio230687 outer, AudioItem audioItem) { this.outer = outer; this.item = audioItem; }

	@Override
	public void onError(String string, int n) {
        // Cases -3 and -1 store the same text. Any other status returns without touching
        // lastBadHtml.
        switch (n) {
            case -3: {
                this.outer.lastBadHtml = string;
                return;
            }
            case -1: {
                this.outer.lastBadHtml = string;
                return;
            }
            default: {
                return;
            }
        }
    }

	@Override
	public void onResult(ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfoDialog(this.item, shoutcastInfo);
    }
}
