/*
 * Passes one audio item's stream info outcome to the screen: results go to showTrackInfo with the
 * item, and error text is stored only for statuses -1 and -3.
 */
package net.mivorio.dev260045.app790958;

final class Radio230666_TrackInfoResultListener implements
		StreamInfoTask2.ResultListener {
	private final Radio230666 radio;
	private final AudioItem item;

	Radio230666_TrackInfoResultListener(Radio230666 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String input, int responseCode) {
		// Any other status leaves lastBadHtml as it was.
		if (responseCode == -1 || responseCode == -3) {
			radio.lastBadHtml = input;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
