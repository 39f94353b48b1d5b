/*
 * Handles a finished track info load for Radio230673. It clears the pending lookup, fills the
 * track info fields from the result or from the item, and then shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230673_TrackInfoLoadCallback implements LoadCallback {
    final Radio230673 radio;
    final AudioItem item;

    Radio230673_TrackInfoLoadCallback(Radio230673 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onLoaded(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.infoLoadingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previously shown item do
        // not remain.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is cleared on this path whether or not the result is null.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each item shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
