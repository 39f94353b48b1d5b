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
     * Removes dialog 3 and stops the player before filling the track fields and showing dialog 2.
     * A null info sets artist, album and year to empty strings, so values from the previous track
     * are not shown.
     */
    public final void onLoaded(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.killPlayer();
        owner.trackTitle = item.title;
        if (info != null)
        {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        // The flag is set before updateControls so the controls see that track info is being
        // shown.
        owner.showingTrackInfo = true;
        owner.updateControls();
        owner.showDialog(2);
    }
}
