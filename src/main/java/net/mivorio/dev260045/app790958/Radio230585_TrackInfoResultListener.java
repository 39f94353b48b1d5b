/*
 * Sends a stream-info outcome for one AudioItem back to Radio230585. A result goes to
 * showTrackInfoDialog, and some errors leave their html in lastBadHtml.
 */
package net.mivorio.dev260045.app790958;

final class Radio230585_TrackInfoResultListener implements
		StreamInfoTask2.ResultListener {
	final Radio230585 radio;
	final AudioItem item;

	Radio230585_TrackInfoResultListener(Radio230585 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int howFullyFormed) {
		// Any other code, such as -2, leaves lastBadHtml untouched.
		if (howFullyFormed == -3 || howFullyFormed == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfoDialog(item, shoutcastInfo);
	}
}
