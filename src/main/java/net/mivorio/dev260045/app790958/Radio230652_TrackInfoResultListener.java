/*
 * Relays the stream info lookup for one item back to Radio230652. onResult passes the item
 * captured at construction, with the received info, to showTrackInfo. onError stores the text only
 * for codes -1 and -3.
 */
package net.mivorio.dev260045.app790958;

final class Radio230652_TrackInfoResultListener implements StreamInfoTask2.ResultListener{
    final  Radio230652    radio;
    final  AudioItem item;

    Radio230652_TrackInfoResultListener(Radio230652 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the returned text in lastBadHtml. Other error codes are
        // ignored.
        switch (i)
        {
        case -1: 
        case -3: 
            radio.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        // The item is the one fixed when this listener was built, not any item the screen shows
        // later.
        radio.showTrackInfo(item, shoutcastinfo);
    }
}
