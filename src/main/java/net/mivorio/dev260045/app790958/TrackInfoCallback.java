package net.mivorio.dev260045.app790958;

// Referenced classes of package net.mivorio.dev260045.app790958:
//            LoadCallback, TrackInfo, AudioItem, Radio230543

final class TrackInfoCallback
    implements LoadCallback
{

    final AudioItem item;
    final Radio230543 owner;

    TrackInfoCallback(Radio230543 radio230543, AudioItem audioitem)
    {
        super();
        owner = radio230543;
        item = audioitem;
    }

    /**
     * Removes dialog 3 and clears the lookup before filling the track fields and showing dialog 2.
     * A null info sets artist, album and year to empty strings, so values from the previous track
     * are not shown.
     */
    public final void onLoaded(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
