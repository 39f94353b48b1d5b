package net.mivorio.dev260045.app790958;

final class Radio230578_ShowTrackInfoRunnable implements Runnable {
    private final Radio230578 activity;
    private final AudioItem audioItem;

    Radio230578_ShowTrackInfoRunnable(Radio230578 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        // Remove the dialog from screen.
        activity.removeDialog(3);

        // This follows the same sequence as Radio230578_TrackInfoLoadCallback with no details, except that the
        // requestor is cleared before the fields are set.
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;

        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum =  "";
        activity.trackInfoYear =   "";
        activity.trackInfoShoutcast =   "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;

        // All fields are set before showDialog(2) so that the dialog reads the new values.
        activity.showingTrackInfo=true;
        activity.showDialog(2);
    }

}
