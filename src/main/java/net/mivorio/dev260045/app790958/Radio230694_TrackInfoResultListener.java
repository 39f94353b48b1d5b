/*
 * Passes a stream info query's outcome for one audio item to the screen: results go to
 * showTrackInfo with the item, and error text goes to lastBadHtml. Other codes are ignored.
 */
package net.mivorio.dev260045.app790958;

final class Radio230694_TrackInfoResultListener implements StreamInfoTask2.ResultListener
{
    final Radio230694 radio;
    final AudioItem item;

    Radio230694_TrackInfoResultListener(Radio230694 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String result, int code)
    {
        // Only these failure codes keep the returned HTML
        switch (code)
        {
        	case -3:
        	case -1:
        		radio.lastBadHtml = result;
       			break;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }
}
