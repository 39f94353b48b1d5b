/*
 * Passes a stream info query's outcome for one audio item to the screen. Error text for statuses
 * -3 and -1 is stored in lastBadUrl, and other statuses are ignored.
 */
package net.mivorio.dev260045.app790958;

final class Radio230708_TrackInfoResultListener implements StreamInfoTask2.ResultListener {

	final Radio230708 radio;

	final AudioItem val$item;

	Radio230708_TrackInfoResultListener(Radio230708 radio, AudioItem audioItem) {
		this.radio = radio;
		this.val$item = audioItem;
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
			case -3:
			case -1:
				radio.lastBadUrl = s;
				break;
			default:
		}
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(this.val$item, shoutcastInfo);
	}
}
