/*
 * Completes a track-info load for Radio230613 by clearing infoLoadTask and gettingTrackInfo. It
 * then rewrites the track-info fields from the AudioItem and the TrackInfo and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230613_TrackInfoLoadCallback implements LoadCallback
{
    final Radio230613 radio;
    final AudioItem audioItem;

    Radio230613_TrackInfoLoadCallback(final Radio230613 param, final AudioItem param2) {
        this.radio = param;
        this.audioItem = param2;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoLoadTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = this.audioItem.title;
        // Only artist, album and year come from trackInfo. When it is null they become empty
        // strings, so values from an earlier track do not carry over.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
