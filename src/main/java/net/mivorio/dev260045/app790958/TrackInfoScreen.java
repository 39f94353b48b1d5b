/*
 * Base activity for screens that look up track info in the background and show the result in two
 * managed dialogs: dialog 3 is an indeterminate progress dialog shown while a lookup runs, and
 * dialog 2 shows the result. A lookup kept in trackInfoTask ends in one of two ways: showTrackInfo
 * fills the trackInfo fields and shows dialog 2, or cancelling dialog 3 cancels the task.
 * onCreateDialog builds dialog 2's view and keeps it in trackInfoView, and onPrepareDialog copies
 * the fields into that view each time the dialog is shown, so the fields must be set before
 * showDialog(2) is called.
 */
package net.mivorio.dev260045.app790958;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * What the track-info listeners of the variants without a player screen (Radio230536, 230543,
 * 230571, 230645, 230652, 230680) reach of their activity: the fields they fill, the track info
 * dialog (2) and the progress dialog (3) they show and remove.
 */
public abstract class TrackInfoScreen extends MivorioActivity {
    /**
     * Created with the activity, so its posts run on the main thread, where the managed dialogs
     * are shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of the latest dialog 2 built by onCreateDialog; onPrepareDialog fills it and
     * does nothing while it is null.
     */
    private View trackInfoView;

    /**
     * The running lookup. Cancelling dialog 3 cancels it, and both that path and showTrackInfo set
     * it back to null, so a finished or cancelled lookup is never cancelled a second time.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingItem;
    volatile String lastBadHtml;
    /**
     * Set by showTrackInfo and cleared when dialog 2 is closed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of dialog 2's text, applied after layout in onPrepareDialog;
     * showTrackInfo resets it to 0 so new info opens at the top.
     */
    int trackInfoScrollY;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows a stream's Shoutcast status in dialog 2 in place of dialog 3; null or
     * ShoutcastInfo.empty() shows the item alone. The dialog work is posted to the handler, so a
     * listener may call this from any thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared on the caller's thread before the post, so a cancel of dialog 3 that comes
        // before the posted work runs finds no task and does nothing.
        trackInfoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removes rather than dismisses dialog 3, so the next lookup gets a newly built
                // progress dialog.
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Compared by reference with ShoutcastInfo.empty(). For example, an item titled
                // News whose stream plays the song A, B gives a title of three lines: News, an
                // empty line, then A, B. The Shoutcast section then lists status, listeners, peak,
                // max and bitrate on five lines.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String sep = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                    }
                    // A nonzero status counts as online; current and unique listeners share one
                    // line.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + sep + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + sep + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Cleared so that values set for an earlier track do not show; onPrepareDialog
                // then hides these sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Dialog 2 shows the track info; closing it clears showingTrackInfo. Dialog 3 is the progress
     * dialog of a lookup; cancelling it cancels the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog takes it as its view; the
                // reference is kept so that onPrepareDialog can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is pending. After cancel(true), AsyncTask skips
                        // onPostExecute, so the task's callback is never heard. removeDialog drops
                        // the cancelled dialog so the next lookup builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the track info fields. Each section's heading, line and text are shown
     * only when its text is not empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Skips the fill when dialog 2 is shown again after being closed, or before its view
        // exists.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            // texts[i] belongs to sections[i], in the same order: artist, album, year, Shoutcast
            // status, description. Each row lists the heading, line and text view, and the text
            // view is always the third entry.
            String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            int[][] sections = {
                    {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                    {R.id.album_heading, R.id.album_line, R.id.album_text},
                    {R.id.year_heading, R.id.year_line, R.id.year_text},
                    {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                    {R.id.description_heading, R.id.description_line, R.id.description_text}};
            for (int i = 0; i < texts.length; i++) {
                // A null text and an empty text both hide the whole section; setText below still
                // runs for hidden sections.
                int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
                for (int viewId : sections[i]) {
                    trackInfoView.findViewById(viewId).setVisibility(visibility);
                }
                ((TextView) trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
            }
            // Posted because the view is not laid out yet.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after layout, when the ScrollView knows its content height and the
                    // saved offset can take effect.
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }
}
