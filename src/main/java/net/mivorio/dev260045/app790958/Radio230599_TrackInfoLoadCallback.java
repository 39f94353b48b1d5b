/*
 * Finishes a track-info load for Radio230599. It removes dialog 3 and clears currentTask and
 * pendingInfoItem. It then fills the info fields from the AudioItem and the TrackInfo and shows
 * dialog 2 with showingTrackInfo set.
 */
package net.mivorio.dev260045.app790958;

final class Radio230599_TrackInfoLoadCallback
        implements LoadCallback {

    final Radio230599 radio;
    final AudioItem item;

    Radio230599_TrackInfoLoadCallback(Radio230599 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    @Override
    public void onLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingInfoItem = null;
        // Update track info fields with information from track info
        radio.infoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if(trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
