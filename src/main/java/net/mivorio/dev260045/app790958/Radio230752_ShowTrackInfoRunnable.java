package net.mivorio.dev260045.app790958;

/**
 * This Runnable clears old info, sets new info and shows the TrackInfo
 * dialog.
 */
final class Radio230752_ShowTrackInfoRunnable implements Runnable {

    final Radio230752 activity;
    final AudioItem item;

    Radio230752_ShowTrackInfoRunnable(Radio230752 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same steps as Radio230752_TrackInfoLoadCallback with null info.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTaskRef = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set after the scroll reset and before dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
