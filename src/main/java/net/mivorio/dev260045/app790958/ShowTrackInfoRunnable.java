package net.mivorio.dev260045.app790958;

final class ShowTrackInfoRunnable implements Runnable {
    private final Radio230578 activity;
    private final AudioItem audioItem;

    ShowTrackInfoRunnable(Radio230578 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        // Remove the dialog from screen.
        activity.removeDialog(3);

        // Reset dialog if not the same title as current one.
        activity.resetTrackInfoDialogIfEmptyTitleOrChanged();

        // This follows the same sequence as TrackInfoLoadCallback with no details, except that the
        // requestor is cleared before the fields are set.
        activity.clearTrackInfoRequestor();

        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum =  "";
        activity.trackInfoYear =   "";
        activity.trackInfoShoutcast =   "";
        activity.trackInfoDescription = audioItem.description;
        activity.resetTrackInfoRating();

        // All fields are set before showDialog(2) so that the dialog reads the new values.
        activity.showingTrackInfo=true;
        activity.showDialog(2);
    }

}
