/*
 * Callback for a track-info load: once onLoaded runs, it closes dialog 3, clears the activity's
 * pending task and item, copies the item's title and description plus any loaded artist, album and
 * year into the activity, and opens dialog 2.
 */
package net.mivorio.dev260045.app790958;

// Referenced classes of package net.mivorio.dev260045.app790958:
// Radio230529, TrackInfo, AudioItem, LoadCallback

final class Radio230529_TrackInfoLoadCallback implements LoadCallback
{

    Radio230529_TrackInfoLoadCallback(Radio230529 playeractivity, AudioItem audioitem)
    {
        this.activity = playeractivity;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        Radio230529 playeractivity = activity;
        String s = item.title;
        playeractivity.trackInfoTitle = s;
        // A null result still shows the dialog; with trackinfo null, the title comes from the item
        // and artist, album and year become "".
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio230529 activity;
    final AudioItem item;
}
