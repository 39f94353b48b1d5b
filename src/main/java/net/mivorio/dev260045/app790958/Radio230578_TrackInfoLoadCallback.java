/*
 * Completes a track-info load for Radio230578 by dropping dialog 3. Title and description always
 * come from the AudioItem, while artist, album and year come from the TrackInfo or become empty.
 * Dialog 2 is shown once every field is set.
 */
package net.mivorio.dev260045.app790958;

final class Radio230578_TrackInfoLoadCallback implements LoadCallback {
    private final Radio230578 activity;
    private final AudioItem audioItem;

    Radio230578_TrackInfoLoadCallback(Radio230578 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onLoaded(TrackInfo trackInfo) {
        // Remove the dialog from screen.
        activity.removeDialog(3);

        // Set basic information even if we failed to get details.
        activity.trackInfoTitle = audioItem.title;
        // With a null TrackInfo the blank values overwrite the old ones, so no artist, album or
        // year from an earlier track remains.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist="";
            activity.trackInfoAlbum="";
            activity.trackInfoYear="";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;

        // Show track info dialog.
        activity.showingTrackInfo=true;
        // The task and pending item are cleared after showingTrackInfo is set, but still before
        // showDialog(2).
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        activity.showDialog(2);
    }

}
