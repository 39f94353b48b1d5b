/*
 * Shows the track-info dialog of Radio230613 for one AudioItem when no details were loaded. Title
 * and description come from the item, and artist, album, year and Shoutcast are left empty.
 */
package net.mivorio.dev260045.app790958;

final class Radio230613_ShowTrackInfoRunnable implements Runnable
{
    final Radio230613 radio;
    final AudioItem audioItem;

    Radio230613_ShowTrackInfoRunnable(final Radio230613 param, final AudioItem param2) {
        this.radio = param;
        this.audioItem = param2;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clears infoLoadTask and gettingTrackInfo before dialog 2 opens.
        radio.infoLoadTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = this.audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
