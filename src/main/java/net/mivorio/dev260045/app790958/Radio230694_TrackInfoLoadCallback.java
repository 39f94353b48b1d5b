/*
 * Fills the screen's track info fields for one audio item after its info loads, then shows dialog
 * 2. The shoutcast text is always blanked and the scroll position reset to 0.
 */
package net.mivorio.dev260045.app790958;

final class Radio230694_TrackInfoLoadCallback implements LoadCallback
{
    final Radio230694 radio;
    final AudioItem item;

    Radio230694_TrackInfoLoadCallback(Radio230694 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onLoaded(TrackInfo info)
    {
        radio.removeDialog(3);
        // trackInfoLoader and trackInfoItem are cleared before the fields are refilled.
        radio.trackInfoLoader = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // With null info, artist, album and year become empty strings rather than keeping the last
        // track's values.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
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
