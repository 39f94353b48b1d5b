/*
 * Checks TimeFormatter's millisecond formatting and NetworkState's two gates, using Robolectric
 * shadows for connectivity and external storage state.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void timeFormatterShowsMinutesHoursAndZeroForNoPosition() {
        // A negative position, i.e. no position, shows as zero.
        assertEquals("0:00", TimeFormatter.format(-1));
        // 59999 ms is 59.999 s, shown as 0:59, so seconds are truncated, not rounded up to 1:00.
        assertEquals("0:59", TimeFormatter.format(59999));
        // 725000 ms = 725 s = 12 min 5 s; seconds are padded to two digits.
        assertEquals("12:05", TimeFormatter.format(725000));
        // 3601000 ms = 1 h 0 min 1 s; an hour field appears and minutes are padded to two digits.
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }

    @Test
    public void networkStateGatesCacheCheckOnStorageAndDownloadsOnStorageAndNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // NetworkState answers through a static context, so it is set before any query.
        NetworkState.setContext(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A connected Wi-Fi network is active for every check until it is cleared below.
        shadowOf(cm).setActiveNetworkInfo(connected);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(NetworkState.isStorageAvailable());
        assertTrue(NetworkState.isDownloadAllowed());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage still counts as available for the cache check but blocks downloads.
        assertTrue(NetworkState.isStorageAvailable());
        assertFalse(NetworkState.isDownloadAllowed());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(NetworkState.isStorageAvailable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted again and no active network, downloads are refused, so both
        // conditions are required.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isDownloadAllowed());
    }
}
