/*
 * Closes dialog 3, clears the owner's pending lookup and opens dialog 2 with only the item's title
 * and description. The artist, album, year and shoutcast fields are emptied.
 */
package net.mivorio.dev260045.app790958;

// Referenced classes of package net.mivorio.dev260045.app790958:
//            AudioItem, Radio230543

final class ShowTrackInfoTask
    implements Runnable
{

    final AudioItem item;
    final Radio230543 owner;

    ShowTrackInfoTask(Radio230543 radio230543, AudioItem audioitem)
    {
        super();
        owner = radio230543;
        item = audioitem;
    }

    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll is reset so the new item's dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
