/*
 * Sends a stream-info result for one AudioItem to Radio230630.showTrackInfo. Errors are filtered,
 * so only some of them store their html in lastBadHtml.
 */
package net.mivorio.dev260045.app790958;

final class Radio230630_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
	final Radio230630 radio;
	final AudioItem item;
	
	Radio230630_TrackInfoResultListener(Radio230630 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(final String html, final int reasonId) {
		// keep the received html only for these two failure reasons
		if(reasonId != -3 && reasonId != -1) {
			// Codes such as -2 or 0 stop here and leave lastBadHtml unchanged.
			return;
		}
		radio.lastBadHtml = html;
	}
}
