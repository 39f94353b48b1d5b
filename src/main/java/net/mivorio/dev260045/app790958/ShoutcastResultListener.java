package net.mivorio.dev260045.app790958;

/**
 * Result listener that keeps the HTML of failed requests and shows the
 * received info for an audio item.
 */
final class ShoutcastResultListener implements ResultListener {

    final Radio230752 activity;
    final AudioItem item;

    ShoutcastResultListener(Radio230752 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        activity.showShoutcastTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onHtmlResult(String html, int resultCode) {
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
