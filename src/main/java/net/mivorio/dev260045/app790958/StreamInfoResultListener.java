package net.mivorio.dev260045.app790958;

final class StreamInfoResultListener implements StreamInfoTask2.ResultListener {
	StreamInfoResultListener(Radio230645 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String html, int capacity) {
		// Keeps the response only for capacity -3 or -1; any other value leaves lastBadHtml
		// unchanged.
		if (capacity == -3 || capacity == -1) {
			outer.lastBadHtml = html;
		}
	}

	/**
	 * called when we get the stream info.
	 * 
	 * @param streamInfo
	 *            the stream info
	 */
	@Override
	public final void onResult(ShoutcastInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	final Radio230645 outer;

	private final AudioItem item;

}
