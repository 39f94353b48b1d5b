/*
 * Handles a finished track info load for one item: it removes dialog 3, clears the pending item
 * and task, copies artist, year and album from the loaded TrackInfo into the activity, then opens
 * dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230745_TrackInfoLoadCallback implements LoadCallback {
    final Radio230745 radio;
    final AudioItem item;

    Radio230745_TrackInfoLoadCallback(Radio230745 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo sets those three fields to empty strings, so nothing from an earlier
        // item stays shown.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoYear = trackinfo.year;
            radio.trackInfoAlbum = trackinfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        // The Shoutcast field is blanked on this path, and the description, like the title, always
        // comes from the item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The visible flag is set before showDialog(2).
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
