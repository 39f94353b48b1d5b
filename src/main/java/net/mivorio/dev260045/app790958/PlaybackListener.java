/*
 * Passes the outcome of a stream-info lookup for one audio item back to the owning Radio230543. A
 * result shows that item's track info, and some errors store the returned HTML on the owner.
 */
package net.mivorio.dev260045.app790958;

// Referenced classes of package net.mivorio.dev260045.app790958:
//            StreamInfoTask2, AudioItem, Radio230543, ShoutcastInfo

final class PlaybackListener
    implements StreamInfoTask2.ResultListener
{

    final AudioItem item;
    final Radio230543 owner;

    PlaybackListener(Radio230543 radio230543, AudioItem audioitem)
    {
        super();
        owner = radio230543;
        item = audioitem;
    }

    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the HTML; any other error code is ignored.
        if (-3 == errorCode || -1 == errorCode)
            owner.lastBadHtml = html;
    }

    public final void onResult(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }
}
