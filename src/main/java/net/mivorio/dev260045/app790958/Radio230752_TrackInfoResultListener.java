package net.mivorio.dev260045.app790958;

/**
 * Result listener that keeps the HTML of failed requests and shows the
 * received info for an audio item.
 */
final class Radio230752_TrackInfoResultListener implements StreamInfoTask2.ResultListener {

    final Radio230752 activity;
    final AudioItem item;

    Radio230752_TrackInfoResultListener(Radio230752 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only these two result codes keep the returned HTML
        switch (resultCode) {
            // Any other code leaves the previous lastBadHtml in place.
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
        }
    }
}
