package net.mivorio.dev260045.app790958;

/**
 * Listener for stream info queries.
 */
final class Radio230680_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
	
	/** Hosting Activity */
	final Radio230680 activity;
	
	/** The item whose info is being queried */
	final AudioItem item;
	
	/**
	 * Constructs a listener for the given activity and item.
	 * 
	 * @param radio Host activity 
	 * @param item  The item.
	 */
	Radio230680_TrackInfoResultListener(final Radio230680 radio, final AudioItem item) {
		this.activity = radio;
		this.item = item;
	}
	
    /**
     * Callback on error.
     * 
     * @param line The text reported with the error.
     * @param code The error type code.
     */
	@Override
	public final void onError(final String line, final int code) {
		// Only codes -3 and -1 record the reported line on the activity. All other codes are
		// ignored here.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = line;
			break;
		}
	}
	
	/**
	 * Callback on completion of a query.
	 * 
	 * @param info The stream info.
	 */
	@Override
	public final void onResult(final ShoutcastInfo info) {
		// Hands the stream info to the activity together with the item it was queried for.
		activity.showTrackInfo(item, info);
	}
}
