/*
 * Applies a loaded TrackInfo for the captured item to Radio230620. It clears infoTask and
 * trackInfoItem, refills the track-info fields and shows dialog 2 with showingTrackInfo set.
 */
package net.mivorio.dev260045.app790958;

final class Radio230620_TrackInfoLoadCallback implements LoadCallback {
    final Radio230620 radio;
    final AudioItem val$item;

    Radio230620_TrackInfoLoadCallback(Radio230620 fragment, AudioItem item) {
        this.radio = fragment;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = val$item.title;
        // Without a TrackInfo the artist, album and year fields are emptied. Title and description
        // still come from the item, and Shoutcast is always empty.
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
        radio.trackInfoDescription = val$item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
