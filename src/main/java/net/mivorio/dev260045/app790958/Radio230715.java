/*
 * Runs a radio station list screen: a RecyclerView of playlist items with play, pause and stop
 * buttons that drive a bound AudioService through start-service intents. The playlist is either
 * built at once from string-array resources or, when Playlist.isExpandable says so, requested from
 * the Radio230715_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver and replace the playlist field. onStart binds the audio service and
 * registers three local receivers, and onStop unbinds and unregisters them, so service-driven
 * updates to the title, time text and play/pause buttons arrive while the activity is started.
 * Long-press items carry the action in the menu group id and the list position in the item id, and
 * the ringtone actions pass through the write-settings screen and the storage permission before
 * SetRingtoneService is started. Shuffle and repeat choices go to shared preferences, and the
 * scroll position and playback state are saved on every pause.
 */
package net.mivorio.dev260045.app790958;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this activity to the PlaylistAdapter constructor in
 * three argument slots, so taps and long-presses land in onItemClick, onItemContextMenu and
 * onContextItemSelected.
 */
public class Radio230715 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * about this activity with the name "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 until onCreate replaces it with AppTitles.getDefaultIndex; both share paths use it to
     * pick the app title quoted when no track text can be built.
     */
    int accentResId = -1;

    /**
     * Pending ringtone request type, with permissionOption below holding the list position; both
     * are -1 when nothing is pending. They are set before any permission dialog or settings screen
     * is shown and reset when the user declines, cancels or the request completes, and
     * onActivityResult resumes the request only when both differ from -1.
     */
    private int permissionRequestCode = -1;
    private int permissionOption = -1;

    // Context menu groups
    private final static int REQUEST_SET_RINGTONE = 1;
    /**
     * Groups 1 to 3 also serve as the runtime-permission request codes passed to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult maps the code straight back
     * to a RingtoneManager type.
     */
    private final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_SET_ALARM_SOUND = 3;
    private final static int REQUEST_MENU_SHARE = 4;
    private final static int REQUEST_CONTEXT_STREAM_INFO = 6;
    /**
     * The group id is what identifies the action when a MenuItem comes back to
     * onContextItemSelected, so every value here must stay distinct; the item id is taken up by
     * the list position.
     */
    private final static int REQUEST_DOWNLOAD_AND_PLAY = 11;
    private final static int REQUEST_COPY_TO_CACHE = 12;
    private final static int REQUEST_CANCEL_CACHE_DOWNLOAD = 13;
    private final static int REQUEST_PLAY = 14;
    private final static int REQUEST_PLAY_TRACK = 15;
    private final static int REQUEST_PAUSE_TRACK = 16;
    private final static int REQUEST_STOP_TRACK = 17;
    private final static int REQUEST_RESET_PROGRESS = 18;
    private final static int REQUEST_DELETE_FROM_CACHE = 19;

    /**
     * Starts as STREAM but is replaced in every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so successive shuffle and repeat messages
     * share one toast object whose text is replaced.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColors
     * overwrites it, and toolbarColor below, from the theme or from the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;

    /**
     * serviceConnection is bound in onStart and, when the service dropped out, again in playTrack;
     * it is released in onStop.
     */
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Receivers are created and registered with the LocalBroadcastManager in onStart and set back
     * to null in onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when bindService is called and cleared only in onStop; together with serviceBound it
     * keeps onStart from binding twice while a connection is still on its way, and it makes onStop
     * unbind a request that has not yet connected.
     */
    private boolean serviceBinding = false;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; methods test it for null
     * before use because nothing is bound between creation and the first connection.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Each flag gates two places: whether onItemContextMenu adds the matching entry and whether
     * onContextItemSelected acts on it. The ringtone entry additionally needs hasPhoneService.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it.
     */
    private boolean showShare = true;

    /**
     * Inflated by onCreateDialog for dialog 2 and read afterwards by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Mirror of the last text given to setTrackTitle, kept even when the title view is missing so
     * it can be saved in onSaveInstanceState and compared with the no_track string by the
     * receivers.
     */
    private String statusText;
    /**
     * Last toolbar swatch colour, applied as the background of the controls layout in
     * onToolbarSwatchReady.
     */
    private int color;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved across
     * recreation, and onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * True when the playlist comes through Radio230715_PlaylistManager rather than being built in
     * onCreate, which also makes onStop save it and onRestart reload it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Phase of the paused-state blink; the blink runnable shows or hides the time text from it and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity object is built, so it posts to
     * the looper of that thread; showTrackInfo and onPrepareDialog use it to run dialog work
     * there.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has not been built or the item was removed;
     * updateRefreshMenu and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
     * applies the spinner once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The list this screen shows; it may be replaced by the object the service holds (see
     * onServiceConnected) or by a playlist delivered by the manager, so its identity can change
     * while the activity runs.
     */
    private Playlist playlist;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Contents of the track-info dialog, kept in fields rather than views so onSaveInstanceState
     * can store them and onPrepareDialog can refill the dialog after recreation; an empty or null
     * value hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose information dialog 3 is about to fetch or is fetching; saved under
     * GettingTrackInfo so a recreated activity restarts the fetch. showTrackInfo and cancellation
     * clear it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with an item's uri by isNewHtml; an equal uri skips the live-stream fetch. Declared
     * volatile so a write from any thread is visible to the UI thread, and saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. onServiceConnected or refreshList consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * All three receivers register through this manager, so they get in-process broadcasts from
     * the audio service, the ringtone service and the playlist manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Looked up lazily, so onCreate and updatePlayPauseButtons can both fill them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set by cacheConnection; while it is null the cache actions fall back to starting
     * AudioCacheService with an intent, except cancelling a download, which needs the bound
     * instance.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Second step of setting a sound, after write-settings access: it records the request, then
     * either asks for WRITE_EXTERNAL_STORAGE or, when already granted, starts the job at once.
     * Asking can go through an explanation dialog whose OK button makes the request; the system
     * answer then arrives in onRequestPermissionsResult with typeIndex as the request code.
     */
    private void requestPermissionAndSet(int typeIndex, int listItemPosition)
    {
        // Stored first because the answer comes back in a separate callback that carries no list
        // position.
        permissionRequestCode = typeIndex;
        permissionOption = listItemPosition;

        final String writeExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, writeExternalStorage) != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage);
            if (shouldShowRationale)
            {
                // Show dialog
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which still equals typeIndex unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio230715.this,
                                        new String[] { writeExternalStorage },
                                        permissionRequestCode);
                                break;

                            // Declining or any other button abandons the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionOption = -1;
                                break;
                        }
                    }
                };

                // Back or an outside tap cancels without an onClick, so this listener clears the
                // same state.
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        permissionOption = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, onCancelListener);
            }
            else
            {
                // No explanation is due, which is the case on a first request and after the user
                // chose not to be asked again; the system decides whether to show its own prompt.
                ActivityCompat.requestPermissions(this, new String[] { writeExternalStorage }, typeIndex);
            }
        }
        else
        {
            // We have permission
            final int ringtoneType;
            // Maps the group id to a RingtoneManager type; example: REQUEST_SET_NOTIFICATION_SOUND
            // (2) becomes TYPE_NOTIFICATION. Any other value starts nothing.
            switch (typeIndex)
            {
                case REQUEST_SET_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(listItemPosition, ringtoneType);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(listItemPosition, ringtoneType);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(listItemPosition, ringtoneType);
                    break;

                default:
                    break;
            }

            // Already granted, so the request is complete and the pending state is cleared.
            permissionRequestCode = -1;
            permissionOption = -1;
        }
    }

    /**
     * Asks the manager service to read Radio230715_playlist.json, passing maxAgeMillis through
     * unchanged as an extra; PlaylistManagerReceiver handles PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED, the latter by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.action.LOAD", null,
                this, Radio230715_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230715_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a storage request from requestPermissionAndSet. An empty grantResults, which the
     * platform reports for an interrupted request, or a denial does nothing; other codes go to
     * super. The pending fields are cleared in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // The position comes from permissionOption because the result carries only the request
            // code.
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(permissionOption, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(permissionOption, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(permissionOption, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionOption = -1;
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure with a long toast: external
     * storage mounted, a playlist loaded, a valid index, not a live stream, and for TYPE_RINGTONE
     * a phone radio. On success it hands the item, the playlist folder and the type to
     * SetRingtoneService, whose RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
     */
    private void startSetRingtone(int listItemPosition, int ringtoneType)
    {
        String message;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem;
            if (playlist != null)
            {
                if (playlist.isValidIndex(listItemPosition))
                    audioItem = playlist.getItem(listItemPosition);
                else
                    audioItem = null;
            }
            else
            {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem != null)
            {
                boolean isLiveStream = audioItem.type.isLiveStream();
                if (isLiveStream)
                {
                    // A live stream has no file that could be set as a ringtone
                    String typeName = getRingtoneTypeName(ringtoneType);
                    message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    // Only the ringtone type needs telephony; notification and alarm sounds pass.
                    // hasPhoneService counts a missing TelephonyManager as having a phone, so the
                    // refusal happens only on a device that reports PHONE_TYPE_NONE.
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelling goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called with the fetched metadata, or ShoutcastInfo.empty() when there is none. It clears the
     * fetch state at once, then posts the dialog work to handler so removeDialog and showDialog
     * run on the handler's looper whatever thread calls it. Dialog 3, the progress dialog, is
     * removed before dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared before posting, so a state save that happens before the post runs no longer asks
        // to restart the fetch.
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog dismisses the progress dialog and drops the managed instance,
                    // so the next showDialog(3) builds a fresh one.
                    removeDialog(3);

                    String property = System.getProperty("line.separator");
                    // The empty() check is by reference. Example: item title "Station" with song
                    // title "Tune" gives "Station", two line separators, then "Tune"; an empty
                    // song title leaves "Station".
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + property + property + info.getSongTitle()
                                : item.title;

                        // Any non-zero status reads as online; the remaining lines are the
                        // formatted listener counts and bitrate, one per line.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + property +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + property +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + property +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Blanked here every time, so values left from an earlier track do not show;
                    // onPrepareDialog hides sections whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly fetched dialog opens at the top; a recreated one restores the saved
                    // offset instead.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the views.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A URL item adds a
     * space and its uri. Without a title the uri alone is used. The result goes through
     * listening_to, and is "" for a null item or one with neither title nor uri.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present parts are joined, with commas between them. Example: artist empty,
                // album "B", year "2001" gives "Song (B, 2001)"; all three empty leaves "Song"
                // without brackets.
                if (hasArtist || hasAlbum | hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasAlbum)
                            trackTitle += ", " + album;
                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (audioItem.isRemote())
                {
                    nowPlayingText = ((trackTitle.length() > 0)
                            ? trackTitle + " "
                            : trackTitle) + audioItem.uri;
                }
                else
                {
                    nowPlayingText = trackTitle;
                }
            }
            else
            {
                String title = audioItem.uri;
                if (title != null && title.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Writes the mode to three places: this activity's playlist, the service's playlist, which may
     * be a different object, and the PLAYLIST_MODE preference that getPlaylistMode reads first.
     * commit writes synchronously. The menu items pass a null message and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
            this.playlist.shuffleMode = shuffleMode;
        AudioService service = this.audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Service first through its own setRepeatMode, then the local playlist, then the REPEAT_MODE
     * preference; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Runs on every pause and before a refresh. It stores the first completely visible row under
     * listIndex, which refreshList scrolls back to, plus the playlist's state name and current
     * index. It uses getPreferences, the activity's private file, not the named file from
     * getPrefs.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely visible, for example with an empty
            // list, and is stored as 0.
            if (topItem == RecyclerView.NO_POSITION)
                topItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and isSamePlaylist matches its playlist with this one;
     * AudioServiceReceiver ignores every broadcast while this is false, and prev/next use it to
     * choose between the service and a local move.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null uri counts as seen; otherwise the uri is new unless it equals lastBadHtml. Example:
     * with lastBadHtml equal to an item's uri, dialog 3 shows empty stream info without a fetch.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file that savePlaybackState uses.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The stored PLAYLIST_MODE comes first. With none stored and no playlist or service this
        // activity starts in sequential mode
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a string that is not a ShuffleMode name;
        // setPlaylistMode stores name(), so values it wrote round-trip.
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * color -1 asks for the theme: the accent becomes the contrast colour of the toolbar theme's
     * primary colour, and without a toolbar_theme the previous accent stays. Any other value is
     * used as given. toolbarColor is then the accent blended into that primary colour, or the
     * accent alone without a toolbar theme. The accent finally tints play, pause and stop and
     * colours the title and time text; missing views are skipped.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, net.mivorio.dev260045.app790958.R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = color;
        }

        toolbarColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, net.mivorio.dev260045.app790958.R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarColor = ThemeUtils.blendColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), accentColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(net.mivorio.dev260045.app790958.R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(net.mivorio.dev260045.app790958.R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(net.mivorio.dev260045.app790958.R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(net.mivorio.dev260045.app790958.R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(net.mivorio.dev260045.app790958.R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * First step of setting a sound when write-settings access is missing: it stores the request
     * and offers to open the system write-settings screen for this package. The screen returns to
     * onActivityResult under request code 50, where the request continues or is dropped.
     */
    private void requestWriteSettingsPermission(int typeIndex, int listItemPosition)
    {
        permissionRequestCode = typeIndex;
        permissionOption = listItemPosition;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        String packageName = "net.mivorio.dev260045.app790958";
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data URI narrows the settings screen to the package named
                        // in the literal above.
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionOption = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                permissionOption = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, onCancelListener);
    }

    /**
     * The decision is taken from canWriteSettings rather than from resultCode. With access granted
     * and a request pending, the flow moves on to the storage permission step; without access, the
     * request is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // After returning from the settings screen, see if we now have permission
                if (permissionRequestCode != -1 && permissionOption != -1)
                {
                    requestPermissionAndSet(permissionRequestCode, permissionOption);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionOption = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Plays one list position through the service. It moves the playlist's current index, takes
     * the item from the adapter as a presence check, gives the playlist to the service and sends
     * the play action with TRACK_INDEX. Without a service or an item at that position nothing is
     * played, though the current index has already moved.
     */
    private void playTrack(int listItemPosition)
    {
        if (playlist != null)
            playlist.setCurrentIndex(listItemPosition);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(listItemPosition) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Same value that onClick and onStart send as the PLAYER_TYPE extra.
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Class<? extends AudioService> aClass = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, aClass);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", listItemPosition);
            startService(intent);

            // Dropping the cached title view makes updateNowPlaying call setTrackTitle again; that
            // is the only way it refreshes the title.
            trackTitleView = null;

            // serviceBound is false while audioService is set after onServiceDisconnected; binding
            // again with the play intent lets onServiceConnected run updateNowPlaying, otherwise
            // it runs at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Looks the time view up on first use and keeps it; onStop does not clear this reference.
     */
    private void setTimeText(String value)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(net.mivorio.dev260045.app790958.R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(value);
    }

    /**
     * Maps a RingtoneManager type to the word used in error toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types chosen in
     * requestPermissionAndSet and onRequestPermissionsResult.
     */
    private String getRingtoneTypeName(int typeIndex)
    {
        int typeNameResId;
        switch (typeIndex)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeIndex);
        }
        String typeName = getString(typeNameResId);
        return typeName;
    }

    /**
     * statusText is updated even when the view is missing; the view reference is cached until
     * onStop or playTrack clears it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app790958.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu: the group id names the action and the item id carries the
     * position, both read back in onContextItemSelected. Nothing is added for an invalid position;
     * a null item gets a generic header and no info entry but still the sound and share entries.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(REQUEST_CONTEXT_STREAM_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
                menu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(REQUEST_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(REQUEST_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(REQUEST_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Asks the shared static helper, passing this activity and the name "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from the activity_000_classes string array.
        return getResources().getStringArray(net.mivorio.dev260045.app790958.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio230715_activity_title);
    }

    /**
     * Lower-cases the type and appends _event, giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        String activityType = "Radio";
        String eventName = activityType.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean isDetailActivity()		{ return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches the control row by view id. Play sends the service the playlist's current index,
     * 0 without a playlist; pause and stop send their actions. Prev and next go to the service
     * while it plays this playlist, otherwise only the local index moves and the list is redrawn.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        // A null view gives id 0, which matches no branch.
        int id = (view != null) ? view.getId() : 0;

        if (view != null)
        {
            final AudioService audioService = this.audioService;
            if (id == R.id.play)
            {
                // Play the selected track, or the first one if none is selected
                if (audioService != null)
                {
                    Playlist playlist = this.playlist;

                    // The playlist is passed even when null.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The intent targets the runtime class of the bound service, so the action
                    // reaches the same service implementation that is bound.
                    Class<? extends AudioService> aClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, aClass);
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Class<? extends AudioService> aClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, aClass);
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Class<? extends AudioService> aClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null, this, aClass);
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Class<? extends AudioService> aClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, aClass);
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // With a playlist the service is not playing, prev and next only move the
                    // highlight; nothing starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Class<? extends AudioService> aClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getNextAction(), null, this, aClass);
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Reads the stored preference first, so the toggle follows what was last saved
                // rather than the in-memory playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode is treated as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Sets up in this order: the broadcast manager and title, both service connections, the list
     * and the inflated control row, button listeners, then restored state, the launching intent's
     * autoplay track and the playlist source. The playlist is built here only when it is not
     * expandable and the manager is idle; otherwise it arrives later through
     * PlaylistManagerReceiver. Toolbar colours come last, from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        final int resId = R.string.Radio230715_activity_title;
        setToolbarTitle(resId);

        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder is cast to ServiceBinder and the service taken from its serviceRef.
                ServiceBinder binder = (ServiceBinder) service;

                audioService = (AudioService) binder.serviceRef.get();

                serviceBound = true;

                updateNowPlaying();

                if (audioService != null && isPlayingPlaylist())
                {
                    // A paused service on this playlist starts the blink on the time text straight
                    // away.
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinkRunnable != null)
                            blinkRunnable.start();
                }

                // Reconciles the two playlists: when the service already holds this playlist, the
                // activity and the adapter adopt the service's object so both share one current
                // index and state; when the service has none or an empty one, it receives ours.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }

                    // An explicit track from the intent wins over autoPlayFirst. As in refreshList
                    // it plays only when the service is stopped, or paused on another playlist.
                    // Both are cleared so the play happens once.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)))
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else
                    {
                        if (autoPlayFirst)
                        {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };

        // On connection it first points the cache service at audio_cache.dat and then merges
        // Radio230715_cache.dat into it; on disconnection cacheBound and cacheHelper are cleared.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;

                AudioCacheService cacheService = audioCacheService;
                cacheService.changeCacheFile("audio_cache.dat");
                cacheService.mergeCacheFile("Radio230715_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheHelper = null;
            }
        };

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Adapter content changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        {
            // The control row is a ViewStub filled with radio_controls; setInflatedId(-1), the
            // value of View.NO_ID, keeps the id declared in that layout on the inflated view. A
            // missing stub leaves the layout as it is.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null)
            {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(-1);
                View inflated = stub.inflate();
                if (inflated == null)
                    stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Keeps any earlier choice; only -1 falls back to AppTitles.getDefaultIndex.
        if (accentResId == -1)
            accentResId = AppTitles.getDefaultIndex(this);

        // Set when track info was showing or being fetched before the restart
        boolean trackInfoPending;
        // Restores the fields that onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item also counts as track info pending, which makes the playlist load
            // below pass a max age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once instead of waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not queue the
        // autoplay again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already loading or expanding, this branch requests nothing and waits
        // for its broadcast; only a fresh start recomputes playlistExpandable, and a running
        // expansion shows the refresh spinner.
        if (!Radio230715_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio230715_track_types, R.array.Radio230715_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when track info was showing or being
                // fetched before the restart.
                final long maxAgeMillis = (!showingTrackInfo && !trackInfoPending)
                        ? 86400000L
                        : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                final int trackFilesResId = R.array.Radio230715_track_files;
                final int trackTitlesResId = R.array.Radio230715_track_titles;
                final int trackDescriptionsResId = R.array.Radio230715_track_descriptions;
                final int trackTypesResId = R.array.Radio230715_track_types;
                // Built with the same name, id, source and modes that expandPlaylist sets, and
                // with the tracks read from the four resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230715/radio_playlist_790958_260045_230715";
                builder = builder.fromResources(this, trackFilesResId, trackTitlesResId, trackDescriptionsResId, trackTypesResId);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // playlist and audioService are both still null in onCreate, so without a stored
                // value this gives SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                builder.shuffleMode = shuffleMode;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                String className = getClass().getName();
                builder.id = className;
                Playlist playlist = builder.build();
                this.playlist = playlist;
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio230715_track_types, R.array.Radio230715_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio230715_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final int adContainerViewResId = R.id.contentAdLayout;
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(adContainerViewResId));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        applyToolbarColors(-1);
    }

    /**
     * Installs the playlist in the list, creating the adapter the first time and swapping the
     * playlist afterwards, then scrolls to the saved listIndex. With a service bound, a pending
     * autoPlayTrack or autoPlayFirst plays only when the service is stopped, or paused on a
     * different playlist. Example: autoPlayTrack 2 with the service paused on this same playlist
     * plays nothing, and the 2 is still consumed.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230715);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int topItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topItem);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsAvailable = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsAvailable))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without any autoplay request it returns here, leaving autoPlayFirst as it is.
                if (!autoPlayFirst)
                    return;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsAvailable = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsAvailable))
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Builds the managed dialogs by id: 2 is the track-info dialog and 3 the indeterminate
     * progress shown while info is fetched. The activity keeps each instance until removeDialog,
     * and onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app790958.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(net.mivorio.dev260045.app790958.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        // OK and cancel both end the showing state, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(net.mivorio.dev260045.app790958.R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch with interruption, clears
                        // the pending item so it is not restarted after recreation, and removes
                        // the dialog.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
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
     * Stores the track-info state and refresh flags under the keys onCreate reads. The scroll
     * offset is taken from the live scroll view only while the dialog is showing; otherwise the
     * key is not written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View contentScrollView = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.scrollview);
            if (contentScrollView != null)
            {
                trackInfoScrollY = contentScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 copies the trackInfo fields into the inflated view, hiding the heading, line and
     * text of each empty section. Dialog 3 starts the fetch for pendingItem: a live stream uses
     * StreamInfoTask2 unless isNewHtml rejects its uri, an asset uses AssetInfoTask on a file
     * descriptor from the assets, and anything else uses StreamInfoTask; the listeners built here
     * receive the result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Nothing to fill until showTrackInfo has run and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView;
                View itemView;

                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.title_text);
                if (textView != null)
                {
                    CharSequence trackTitle = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title text.
                    if (trackTitle == null || trackTitle.length() <= 0)
                        trackTitle = getString(net.mivorio.dev260045.app790958.R.string.track_has_no_title);
                    textView.setText(trackTitle);
                }

                itemView = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.artist_heading);
                View itemView2 = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                itemView = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.album_heading);
                itemView2 = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                itemView = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.year_heading);
                itemView2 = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                itemView = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.shoutcast_heading);
                itemView2 = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                itemView = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.description_heading);
                itemView2 = trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been applied to
                        // the view, restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (itemView != null)
                        itemView.setVisibility(View.GONE);
                    if (itemView2 != null)
                        itemView2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                return;
            }
            case 3:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Example: with lastBadHtml equal to this uri, no task starts and empty
                        // stream info is shown.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask2.ResultListener resultProcessor = new Radio230715_TrackInfoResultListener(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(resultProcessor);
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    LoadCallback resultProcessor = new Radio230715_TrackInfoLoadCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(resultProcessor);
                        currentTask = task;
                        try
                        {
                            String fileRelPath = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens the uri as is.
                            String filePath = (playlistFolder != null && !"".equals(playlistFolder))
                                    ? playlistFolder + "/" + fileRelPath
                                    : fileRelPath;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                            return;
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still ends in a dialog, with empty
                            // info, posted through handler.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            return;
                        }
                    }

                    StreamInfoTask task = new StreamInfoTask(resultProcessor);
                    currentTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }

                // No pending item, as after cancellation; the progress dialog is removed in a
                // later message instead of during this prepare call.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                return;
            }
        }
    }

    /**
     * Saves scroll and playback state on every pause and lowers retainingConfig.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows the spinner layout as the refresh item's action view if the item exists; otherwise it
     * records the wish in startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void updateRefreshMenu()
    {
        boolean setForeground;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            setForeground = false;
        }
        else
        {
            setForeground = true;
        }
        startProgressWhenActionReady = setForeground;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores the normal refresh icon and drops any pending spinner request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Cancels the fetch with interruption, stops the blink and drops the service reference;
     * unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        if (blinkRunnable != null)
            blinkRunnable.stop();

        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only reports no_current_track. Refresh saves state and starts an
     * expansion. Share builds text from the service, falling back to the playlist's current item
     * and then to the app title. Stop and the repeat items act directly. Unhandled items,
     * including the shuffle items, go to super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi)
    {
        int id = mi.getItemId();

        boolean handled = false;

        switch (id)
        {
            case net.mivorio.dev260045.app790958.R.id.goto_current_track:
            {
                String message = getString(net.mivorio.dev260045.app790958.R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case net.mivorio.dev260045.app790958.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case net.mivorio.dev260045.app790958.R.id.share:
            {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The service's text is skipped when it equals no_track; a remote current item
                    // appends its uri after a space.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, accentResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case net.mivorio.dev260045.app790958.R.id.stop:
                if (audioService != null)
                {
                    Class<? extends AudioService> aClass = audioService.getClass();
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, aClass);
                    startService(intent1);
                }
                handled = true;
                break;

            case net.mivorio.dev260045.app790958.R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist; without one they fall
                // through to super.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case net.mivorio.dev260045.app790958.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case net.mivorio.dev260045.app790958.R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The shuffle items are also passed on to the base class
            case net.mivorio.dev260045.app790958.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case net.mivorio.dev260045.app790958.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(mi);
            if (handled)
                return true;
            handled = false;
        }

        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the audio service unless bound or already binding, registers whichever of the three
     * local receivers is missing, then refreshes the now-playing display from whatever service
     * reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Binds with the START action and the PLAYER_TYPE extra, addressed to AudioService
            // itself.
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlaying();
    }

    /**
     * Does nothing unless the service is playing this playlist. It sets the title only when no
     * title view is cached, shows the position or 0:00, and while playing restarts the one-second
     * progressRunnable chain; callbacks are removed from both views first so only one chain runs.
     * The play/pause buttons are updated last.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPostion = audioService.getPosition();
                // -1 means no position and shows 0:00.
                String text = seekPostion != -1 ? TimeFormatter.format(seekPostion) : "0:00";
                setTimeText(text);
                final boolean playing = audioService.isPlaying();
                if (playing)
                {
                    // Keep the current time updated while playing
                    if (timeCurrentView != null)
                    {
                        if (seekBar != null)
                            seekBar.removeCallbacks(progressRunnable);
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
                setTimeText("0:00");

            final boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Pause is shown only when playing and this playlist is the service's; example: playing true
     * on another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private CacheHelper cacheHelper;
    /**
     * Handed to Blinker, whose start() and stop() control it; each run flips the time text between
     * visible and invisible to mark the paused state. The stop paths in AudioServiceReceiver set
     * the view visible again themselves.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Repeats every 1000 ms while the service reports playing: it updates the seek bar and time
     * text and reposts itself on the seek bar if one is known, otherwise on the time view. Once
     * playback stops it does not repost, which ends the chain.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    final boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    final boolean playing = audioService.isPlaying();
                    if (playing)
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the sync
     * task, unbinds, unregisters all three receivers, stops the progress chain and clears the
     * cached title view and seek bar so they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist unless it is already being saved or expanded
        if (playlistExpandable && !Radio230715_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A binding that has not connected yet is unbound too, since bindService already
        // registered the connection.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A -1 swatch keeps the control background; contentColor goes to applyToolbarColors either
     * way, where -1 means the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor)
    {
        if (swatchColor != -1)
        {
            color = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(color);
        }
        applyToolbarColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles long-press choices: the item id is the list position and the group id the action. An
     * id of -1 or an unknown group goes to super; every known group returns true, even when its
     * guard skipped the action. The three sound groups go through write-settings access first,
     * then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        if (id == -1)
            return super.onContextItemSelected(menuItem);

        int listItemPosition = id;
        int typeIndex = menuItem.getGroupId();
        switch (typeIndex)
        {
            case REQUEST_SET_RINGTONE:
                // canWriteSettings true goes straight to the storage step; false opens the
                // settings prompt, which comes back through onActivityResult.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestPermissionAndSet(REQUEST_SET_RINGTONE, listItemPosition);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, listItemPosition);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestPermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, listItemPosition);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, listItemPosition);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestPermissionAndSet(REQUEST_SET_ALARM_SOUND, listItemPosition);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, listItemPosition);
                }
                break;

            case REQUEST_CONTEXT_STREAM_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listItemPosition);
                    if (audioItem != null)
                    {
                        // pendingItem must be set before showDialog: onPrepareDialog for dialog 3
                        // reads it to start the fetch.
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case REQUEST_MENU_SHARE:
                if (shareAllowed)
                {
                    // messageId records the first failure; with none, the item's text is shared,
                    // or the app title when that text is empty.
                    Integer messageId = null;
                    String nowPlayingText = "";
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listItemPosition);
                        if (audioItem != null)
                        {
                            nowPlayingText = buildNowPlayingText(audioItem);
                        }
                        else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != null)
                    {
                        String message = getString(messageId);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (nowPlayingText.length() == 0)
                            nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, accentResId));

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        startActivity(intent);
                    }
                }
                break;

            case REQUEST_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listItemPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Builds a PLAY intent for AudioService with track index, player type,
                        // playlist id, the manager's action prefix, the title when present and a
                        // service PendingIntent that reloads the playlist file. Fresh request
                        // codes from RequestCodes.next keep each PendingIntent from matching an
                        // earlier one, since extras do not count in that match.
                        final int uniqueRequestCode = RequestCodes.next();
                        final Playlist audioItemPlaylist = playlist;
                        final String audioItemTitle = audioItem.title;

                        Intent autoPlayTrackIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", listItemPosition);
                        autoPlayTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        if (audioItemPlaylist != null)
                            autoPlayTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", audioItemPlaylist.id);
                        autoPlayTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio230715_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty())
                            autoPlayTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", audioItemTitle);

                        Intent loadPlaylistIntent = Radio230715_PlaylistManager.createLoadIntent(this, "Radio230715_playlist.json");
                        autoPlayTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        final PendingIntent autoPlayTrackPendingIntent = PendingIntent.getService(this, uniqueRequestCode, autoPlayTrackIntent, 0);
                        if (autoPlayTrackPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action carries the uri, the autoplay flag and the PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayTrackPendingIntent);
                            else
                            {
                                Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", autoPlayTrackPendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case REQUEST_COPY_TO_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listItemPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same download as above, without autoplay.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case REQUEST_CANCEL_CACHE_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(listItemPosition);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case REQUEST_PLAY:
            case REQUEST_PLAY_TRACK:
                playTrack(listItemPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case REQUEST_PAUSE_TRACK:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only on the service's current track of this playlist.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Class<? extends AudioService> aClass = audioService.getClass();
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, aClass);
                        startService(intent);
                    }
                }
                break;

            case REQUEST_STOP_TRACK:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Class<? extends AudioService> aClass = audioService.getClass();
                        Intent intent = new Intent(audioService.getStopAction(), null, this, aClass);
                        startService(intent);
                    }
                }
                break;

            // For the current track the service position is reset as well as the stored cache
            // value; for any other track only the cache value is zeroed, and only when the cache
            // service is bound. The list is redrawn when something changed.
            case REQUEST_RESET_PROGRESS:
                if (audioService != null && playlist != null)
                {
                    boolean repaintList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setValue(playlist.getUri(listItemPosition), 0);
                        repaintList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setValue(playlist.getUri(listItemPosition), 0);
                        repaintList = true;
                    }
                    if (repaintList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case REQUEST_DELETE_FROM_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listItemPosition);
                    if (audioItem != null)
                    {
                        // A bound service deletes directly; otherwise a DELETE intent is started.
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Inflates radio_list_options_menu, then pins share as an always-shown action with its icon or
     * removes it, and keeps or removes refresh. A spinner requested earlier is applied now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * For an expandable playlist it resets AdHelper and reads the manager's saved status: EXPANDED
     * starts another expansion and SAVED reloads the file with a 24-hour max age; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();
            final PlaylistStatus playlistStatus = Radio230715_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Seeds the manager with a playlist built without fromResources, carrying the name, id, source
     * and modes, then starts EXPAND with the resource ids of the four track arrays and the file
     * name, asking it to save afterwards. PLAYLIST_EXPANDED or ERROR returns to
     * PlaylistManagerReceiver, and the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Class<? extends Radio230715_PlaylistManager> aClass = Radio230715_PlaylistManager.class;
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), aClass);

        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio230715/radio_playlist_790958_260045_230715";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        // setCurrentPlaylist is called before startService; the playlist object itself is not put
        // into the intent.
        Radio230715_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        int trackFilesResId = R.array.Radio230715_track_files;
        int trackTitlesResId = R.array.Radio230715_track_titles;
        int trackDescriptionsResId = R.array.Radio230715_track_descriptions;
        int trackTypesResId = R.array.Radio230715_track_types;

        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", trackFilesResId);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", trackTitlesResId);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsResId);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230715_playlist.json");

        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Hands the current playlist over through the static setCurrentPlaylist before starting SAVE
     * with the file name.
     */
    private void savePlaylist()
    {
        Class<? extends Radio230715_PlaylistManager> aClass = Radio230715_PlaylistManager.class;
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.action.SAVE", null,
                this, aClass);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230715_playlist.json");
        Radio230715_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the new list to playlist first, so the isEqualTo test compares the
        // service's list with the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A different playlist in the service is left alone and not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise looks that item up in the new list by item and then by uri.
                    // Example: current item at index 3 that sits at 5 in the new list gives index
                    // 5.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            itemIndex = newPlaylist.indexOf(currentItem);
                            if (itemIndex == -1)
                                itemIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            itemIndex = -1;
                    }
                    // -1 or any index isValidIndex rejects leaves the new list's own index.
                    if (newPlaylist.isValidIndex(itemIndex))
                        newPlaylist.setCurrentIndex(itemIndex);
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Below API 23 write-settings access is granted at install time, so the check returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }

    /**
     * Reconciles cache records with files on disk in the background and reports whether anything
     * changed. The activity field must be set before execute, as doInBackground reads it without a
     * null check. onPostExecute redraws the list when changes were found and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio230715 activity;

        @Override
        protected Object doInBackground(Object[] parameters)
        {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // downloadingAllowed holds storage availability and gates the file checks;
                // playingAllowed holds whether downloading is allowed and gates starting queued
                // downloads.
                boolean downloadingAllowed = NetworkState.isStorageAvailable();
                boolean playingAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean playerHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared with
                    // each item instead of the service's current item.
                    final AudioItem audioItem = playerHasPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int max = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancelling stops it between
                    // items.
                    for (int index = 0; index < max && !isCancelled(); index++)
                    {
                        AudioItem audioItem2 = activity.playlist.getItem(index);
                        if (audioItem2 != null)
                        {
                            final String url = audioItem2.uri;
                            final boolean isSelectedSong = audioItem2.isSameAs(audioItem);
                            if (activity.audioCacheService.isTracked(url))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                final boolean isCached = cacheItem.cached;
                                if (isCached)
                                {
                                    // A record flagged as cached is unflagged when storage is
                                    // unavailable, it has no file name or the file is gone.
                                    boolean isDeleted = !downloadingAllowed
                                            || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !(new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (isDeleted)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        hasChanges = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Downloaded but not flagged: the flag is set if the file is
                                    // there, otherwise the state goes back to NONE.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isCached2 = downloadingAllowed
                                                && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
                                        if (isCached2)
                                            activity.audioCacheService.setFlag(url, true);
                                        else
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        hasChanges = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when allowed and the item is
                                // downloadable and not a live stream; PLAYING or STREAMING marks
                                // on any track that is not the service's current one become
                                // STOPPED.
                                if (playingAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem2.isDownloadable() && !audioItem2.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem2.uri);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playerHasPlaylist || !isSelectedSong)
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // Update play/pause state of the current track
                            if (playerHasPlaylist && isSelectedSong)
                            {
                                final CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                activity.audioCacheService.setState(url, cacheState);
                                hasChanges = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run.
                    final int max = activity.playlist.size();
                    for (int index = 0; index < max && !isCancelled(); index++)
                    {
                        AudioItem audioItem2 = activity.playlist.getItem(index);
                        if (audioItem2 != null)
                        {
                            final String url = audioItem2.uri;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                final boolean isCached = cacheItem.cached;
                                if (isCached)
                                {
                                    boolean cachePresent = downloadingAllowed
                                            && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()));
                                    if (!cachePresent)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        hasChanges = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cachePresent = downloadingAllowed
                                                && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()));
                                        if (cachePresent)
                                            activity.audioCacheService.setFlag(url, true);
                                        else
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * LOADED and EXPANDED replace the playlist with the manager's current one, reset repeat to
     * OFF, apply the stored shuffle mode, pass it to the service and redraw; LOADED also saves it
     * back and refreshes the now-playing display, and EXPANDED stops the spinner. NOT_LOADED
     * starts an expansion, and ERROR reads a PlaylistStatus name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list: true when the service has no playlist or holds this one.
                boolean updatePlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio230715_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    if (updatePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinkRunnable != null)
                                blinkRunnable.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updatePlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio230715_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (updatePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Reached for the ERROR action alone; PLAYLIST_SAVED falls through without action.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf needs a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                    // ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // No feedback is shown for either result
            if ("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reflects audio service broadcasts in the controls, and ignores them all unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name for valueOf.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState)
                {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets the seek bar and time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped looks up the seek bar if needed, resets it and the time, shows play,
                    // stops the blink and blanks the title unless it is the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app790958.R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows play and starts the blink; the Playing case above stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null)
                            blinkRunnable.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row states follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION reads as 0.
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track; example: a stopped service sending a
                // station name leaves the title empty.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(net.mivorio.dev260045.app790958.R.string.no_track)))
                        text = "";
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action))
            {
                // Reached for the ERROR action alone; the error message, when present, replaces
                // the title.
                String text = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Its onReceive body is empty, so any broadcast delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
