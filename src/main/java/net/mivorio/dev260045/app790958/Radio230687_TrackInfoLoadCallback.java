/*
 * Fills the screen's track info fields for one audio item once its info has loaded, then shows
 * dialog 2. Title and description always come from the item itself.
 */
package net.mivorio.dev260045.app790958;

final class Radio230687_TrackInfoLoadCallback implements LoadCallback {
    final Radio230687 outer;
	final AudioItem item;

	Radio230687_TrackInfoLoadCallback(Radio230687 outer, AudioItem audioItem) { this.outer = outer; this.item = audioItem; }

	@Override
	public void onLoaded(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Both lookup references are cleared before any field is written.
        this.outer.currentTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo sets artist, album and year to empty strings, so no field is left null
        // or keeps the previous track's value.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
