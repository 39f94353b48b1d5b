/*
 * Forwards a StreamInfoTask2 result for one audio item to Radio230578.showTrackInfo, pairing it
 * with the item captured at construction; errors only update lastFailedUrl.
 */
package net.mivorio.dev260045.app790958;

final class Radio230578_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
    private final Radio230578 activity;
    private final AudioItem audioItem;

    Radio230578_TrackInfoResultListener(Radio230578 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onResult(ShoutcastInfo stationInfo) {
        activity.showTrackInfo(audioItem, stationInfo);
    }

    @Override
    public void onError(String task, int status) {
        // Only the status codes -3 and -1 remember the failed URL.
        if (status != -3 && status != -1) {
            // Any other status returns here, so lastFailedUrl keeps its earlier value.
            return;
        }
        activity.lastFailedUrl = task;
    }

}
