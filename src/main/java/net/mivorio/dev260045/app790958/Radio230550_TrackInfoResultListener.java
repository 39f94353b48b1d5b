/*
 * Passes a stream-info result with the held track to the activity's showTrackInfo; errors only
 * record the response text.
 */
package net.mivorio.dev260045.app790958;

final class Radio230550_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
	final Radio230550 owner;
    final AudioItem track;
 
	Radio230550_TrackInfoResultListener(Radio230550 owner, AudioItem track) {
		this.owner = owner;
        this.track = track;
    }

	@Override
	public final void onResult(ShoutcastInfo metaInfo) {
		owner.showTrackInfo(track, metaInfo);
	}
	
    @Override
    public final void onError(String html, int error) {
        // Any other code, such as -2, is ignored, and lastBadHtml keeps its previous value.
        switch (error) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }	
}
