/*
 * Finishes a track-info load for Radio230659 by clearing trackInfoTask and pendingTrackInfoItem.
 * It then refills the track-info fields from the AudioItem and the TrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230659_TrackInfoLoadCallback implements LoadCallback {
    final Radio230659 radio;
    final AudioItem item;

    Radio230659_TrackInfoLoadCallback(Radio230659 radioIn, AudioItem itemIn) {
        radio = radioIn;
        item = itemIn;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // With a null trackInfo the dialog still opens, showing the item's title and description
        // with empty artist, album and year.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
