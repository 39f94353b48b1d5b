/*
 * Receives the outcome of a stream info lookup for one item on behalf of Radio230620. A result
 * goes to showTrackInfo with the captured item, and an error may store its html in lastBadHtml.
 */
package net.mivorio.dev260045.app790958;

final class Radio230620_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
    final Radio230620 radio;
    final AudioItem val$item;

    Radio230620_TrackInfoResultListener(Radio230620 fragment, AudioItem item) {
        this.radio = fragment;
        this.val$item = item;
    }

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(val$item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html. Any other code drops it.
		if (code == -3 || code == -1)
			radio.lastBadHtml = html;
	}

}
