package net.mivorio.dev260045.app790958;

/**
 * This Runnable clears old info, sets new info and shows the TrackInfo
 * dialog.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Radio230752 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio230752 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same steps as TrackInfoLoadCallback with null info, except that getFileTextInfo runs before
     * the fields are filled.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.getFileTextInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfo();
        // Set after showTrackInfo and before dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
