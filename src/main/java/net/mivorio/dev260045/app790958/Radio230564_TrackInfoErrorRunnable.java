/*
 * Reports a failed track-info lookup: run closes dialog 3 and shows a long toast, leaving the
 * track-info fields untouched and dialog 2 unopened.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230564_TrackInfoErrorRunnable implements Runnable {

    final /* synthetic */ Radio230564 this$0;

    Radio230564_TrackInfoErrorRunnable(Radio230564 this$0) {
    	super();
        this.this$0 = this$0;
    }

	@Override
	public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
