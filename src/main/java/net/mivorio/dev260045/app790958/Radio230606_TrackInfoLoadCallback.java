/*
 * Applies a finished track-info load to Radio230606. The pending task and item are cleared, the
 * track-info fields are rewritten from the AudioItem and the optional TrackInfo, and dialog 2 is
 * shown.
 */
package net.mivorio.dev260045.app790958;

final class Radio230606_TrackInfoLoadCallback implements LoadCallback {

    final Radio230606 owner;
    final AudioItem item;

    Radio230606_TrackInfoLoadCallback(Radio230606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // For example, a null trackInfo for an item titled X gives the title X, empty artist,
        // album and year, and the item's own description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
