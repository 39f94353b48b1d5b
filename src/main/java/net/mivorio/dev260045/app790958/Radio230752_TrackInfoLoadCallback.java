/*
 * Dismisses dialog 3, clears trackInfoTaskRef and trackInfoItem, then writes every track info
 * field before showDialog(2). The item supplies title and description, and the loaded info
 * supplies the rest.
 */
package net.mivorio.dev260045.app790958;

/**
 * Callback that fills in the track info of an item once it is loaded and
 * shows the track info dialog.
 */
final class Radio230752_TrackInfoLoadCallback implements LoadCallback {

    final Radio230752 activity;
    final AudioItem item;

    Radio230752_TrackInfoLoadCallback(Radio230752 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTaskRef = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Null info blanks artist, album and year to empty strings, the same values the show
        // runnable uses.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The shoutcast text is blanked on every load, whether or not info was found.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
