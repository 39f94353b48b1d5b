package net.mivorio.dev260045.app790958;

/**
 * Fallback used when only the item itself is known. It shows dialog 2 with the title and
 * description and leaves every other field blank.
 */
final class Radio230694_ShowTrackInfoRunnable implements Runnable
{
    final Radio230694 radio;
    final AudioItem item;

    Radio230694_ShowTrackInfoRunnable(Radio230694 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Remove the loading dialog and reset the track info fields
        radio.removeDialog(3);
        radio.trackInfoLoader = null;
        radio.trackInfoItem = null;
        // Only the title and description of the item are known
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The flag is set before showDialog, the same order as in the loaded callback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
