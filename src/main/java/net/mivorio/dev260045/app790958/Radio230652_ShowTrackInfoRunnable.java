/*
 * Shows the track-info dialog of Radio230652 for one AudioItem when no details were loaded. It
 * uses only the item's title and description and leaves artist, album, year and Shoutcast empty.
 */
package net.mivorio.dev260045.app790958;

final class Radio230652_ShowTrackInfoRunnable
implements Runnable {
    final  Radio230652    radio;
    final  AudioItem item;

    Radio230652_ShowTrackInfoRunnable(Radio230652 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The task and pending item are cleared first, as a finished load also does.
        radio.trackInfoTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
