/*
 * Routes a stream-info lookup's outcome to the activity: results go to showTrackInfo with the held
 * item, and errors may store the response text.
 */
package net.mivorio.dev260045.app790958;

final class Radio230564_TrackInfoResultListener implements StreamInfoTask2.ResultListener {

    final /* synthetic */ Radio230564 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio230564_TrackInfoResultListener(Radio230564 this$0, AudioItem audioitem) {
    	super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

	@Override
    public final void onError(String html, int httpCode) {
		// Only -3 and -1 store the text; any other value, such as 404, leaves lastBadHtml
		// unchanged.
		switch (httpCode) {
       case -3:
       case -1:
		this$0.lastBadHtml = html;
           break;
        }
    }

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(val$item, shoutcastinfo);
    }
}
