/*
 * Completes a track-info load for Radio230652. Dialog 3 is dropped, trackInfoTask and pendingItem
 * are cleared, the track-info fields are rewritten from the AudioItem and the TrackInfo, and
 * dialog 2 is shown.
 */
package net.mivorio.dev260045.app790958;

final class Radio230652_TrackInfoLoadCallback
implements LoadCallback {
    final  Radio230652    radio;
    final  AudioItem item;

    Radio230652_TrackInfoLoadCallback(Radio230652 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo track) {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null track gives empty artist, album and year, the same values the fallback runnable
        // writes.
        if (null != track) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        }
        else {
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
