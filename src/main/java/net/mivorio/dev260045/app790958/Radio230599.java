/*
 * Hosts a list screen of audio tracks with play, pause and stop controls, and drives playback
 * through a bound AudioService by sending it startService intents for play, pause, stop, previous
 * and next. The playlist is either built at once from resource arrays or, when expandable, loaded
 * and expanded by Radio230599_PlaylistManager, whose local broadcasts put it into the playlist
 * field, the list adapter and the service. Service state, position and now-playing text come back
 * as local broadcasts that update the title, time text, buttons and pause blinking, but only while
 * the service plays this screen's playlist. The service binding and the receivers are set up in
 * onStart and released in onStop. A row context menu offers track info, sharing and, when enabled,
 * ringtone, notification and alarm sounds behind runtime permission checks. Shuffle and repeat
 * choices are stored in shared preferences and copied onto both the local and the service
 * playlist.
 */
package net.mivorio.dev260045.app790958;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio230599
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean menuEnabledDefault = true;
    /**
     * Set to true when the activity hands over retained state for a configuration change, and back
     * to false by onPause.
     */
    private boolean configChanging;
    /**
     * Last swatch color other than -1 received in onToolbarSwatchReady; it is painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null when the menu has none or is not created yet.
     * While a playlist expansion runs, its action view is replaced by the refresh_progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run. startRefreshAnimation sets it only while
     * refreshMenuItem is still null, and onCreateOptionsMenu starts the spinner once the item
     * exists; it is also kept in the saved instance state.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists in
     * onCreate and carried across recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Request to start track 0 once both the service and the playlist are ready. onCreate clears
     * it, and it is consumed either in onServiceConnected or in updateTrackList.
     */
    private boolean autoPlayPending;
    /**
     * True while the track info dialog is shown; cleared by its OK button and by cancelling it.
     * Saved with the instance state so the dialog contents come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track arrays describe a playlist that Radio230599_PlaylistManager must expand.
     * It chooses between loading through the manager and building the playlist at once, and
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance when both are
     * the same playlist, so index and state changes made by the service show up here too.
     */
    private Playlist playlist;
    /**
     * Value -1 means no choice yet, and onCreate then takes AppTitles.getDefaultIndex. It selects
     * the app title used when share text would otherwise be empty.
     */
    int accentColor = -1;
    /**
     * Read from PodcastPreferences in onStart; the constructor sets STREAM until then.
     */
    private PlayerType playerType;
    /**
     * Sound request kept across permission prompts, with -1 meaning none pending. The values 1, 2
     * and 3 stand for ringtone, notification and alarm, and the same value serves as the request
     * code of the storage permission request.
     */
    private int pendingRingtoneType;
    /**
     * Playlist position the pending sound request applies to, -1 when none.
     */
    private int pendingItemIndex;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Started when playback pauses and stopped when it plays, stops or prepares; its runnable
     * flips the current time text between visible and invisible.
     */
    private Blinker blinker;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state, and the Stopped and
     * now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, created on first use.
     */
    private Toast toast;
    /**
     * Scroll offset of the track info dialog's scroll view, saved on recreation and reapplied in
     * onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Contents of the track info dialog, filled by fillTrackInfo and kept in the saved instance
     * state so a recreated dialog shows the same text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog. A non-null value is saved with
     * the instance state, and onCreate then treats the info dialog as in progress.
     */
    AudioItem pendingInfoItem;
    /**
     * Background fetch for the pending item; cancelled by the progress dialog's cancel action and
     * by onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Uri that isNewBadHtml compares against: a live stream with this uri skips the metadata
     * request and gets an info dialog with empty stream rows. It travels through the instance
     * state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Color applied to the play, pause and stop icons and to the title and time text.
     * applyToolbarTheme sets it either from its argument or from the toolbar theme's text color.
     */
    private int toolbarTint;
    /**
     * Tint derived from toolbarTint through the toolbar theme by ThemeUtils.getTintColor.
     */
    private int computedTint;
    /**
     * True once bindService has been called and not yet matched by unbindService. It stops onStart
     * from binding twice before the connection callback arrives, and lets onStop unbind a binding
     * that never connected.
     */
    private boolean bindRequested;
    /**
     * Set by the connection callbacks. onServiceDisconnected clears only this flag; audioService
     * keeps its last reference until onDestroy.
     */
    private boolean serviceBound;
    /**
     * Bound playback service. Playback commands go out as startService intents built from its
     * action getters, while playlist hand-over, auto-resume, repeat mode and position reset are
     * direct calls.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection;
    /**
     * Local broadcast receivers, registered in onStart and unregistered and nulled in onStop; the
     * null checks in onStart keep each from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flags that decide which row menu entries are added and acted on. The constructor turns the
     * ringtone, notification and alarm entries off and sharing on.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true the share item stays in the options menu as an action button with an icon;
     * otherwise the item is removed.
     */
    private boolean shareButtonVisible;
    /**
     * Cache service reached through cacheConnection. Download and delete actions call it directly
     * when present and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private CacheHelper cacheHolder;
    private boolean blinkState;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; the dialog
     * changes below are posted through it.
     */
    private final Handler handler;
    /**
     * Ticks the position display once a second while the service reports playing. refreshPlayerUi
     * schedules it, and onStop removes it from both views.
     */
    private Runnable progressRunnable;
    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static ParentChecker parentReachability = new ParentChecker();
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is read only
     * on a fresh start, so recreation does not replay a track.
     */
    private int autoPlayTrack;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio230599.CacheSyncTask infoTask;

    /**
     * Defaults: no pending sound request, no auto-play track and no known rotation, all -1. The
     * connections, blinker and tick runnable are created here so they exist before onCreate runs.
     */
    public Radio230599()
    {
        super();
        // Both tints start from the same default color until applyToolbarTheme replaces them.
        toolbarTint = 0xdfffffff;
        computedTint = 0xdfffffff;
        bindRequested = false;
        serviceBound = false;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        shareMenuEnabled = true;
        shareButtonVisible = true;
        blinkState = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Binding to AudioService: on connect it adopts or hands over the playlist, refreshes the
        // controls and consumes any pending auto-play request.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder must be a ServiceBinder; the service object is read from the
                // reference it holds.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                isRadio();
                refreshPlayerUi();
                // A service already paused on this playlist restarts the blinking time text, since
                // the Paused broadcast that normally starts it may have arrived before this
                // activity listened.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
                // Playlist reconciliation: if the service holds a non-empty playlist that is the
                // same playlist, the activity switches to the service's instance; if the service
                // holds none or an empty one, it receives this one. A non-empty different playlist
                // stays in the service untouched.
                if (playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if (playlist1 != null && playlist1.size() != 0)
                    {
                        if (playlist.isSamePlaylist(playlist1))
                        {
                            // Sharing one instance keeps the current index and playback state of
                            // the list and the service in step.
                            playlist = playlist1;
                            audioService.playerType = 3;
                            audioService.setAutoResume(isCachingEnabled());
                            isCachingEnabled();
                            // The adapter is created by updateTrackList, so it may not exist yet
                            // when the service connects first.
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (playlistadapter != null)
                            {
                                playlistadapter.setPlaylist(playlist1);
                            }
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(isCachingEnabled());
                    }
                    isCachingEnabled();
                    // A track index from the launching intent wins over autoPlayPending. As in
                    // updateTrackList it starts only when the service is stopped, or paused on a
                    // different playlist. Both are cleared, so the track starts only once per
                    // connection.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(playlist1))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }
                    // Unlike the same request in updateTrackList, here track 0 starts without
                    // checking whether the service is stopped or paused.
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
        // Binding to the cache service; on connect it calls changeCacheFile with audio_cache.dat
        // before mergeCacheFile with Radio230599_cache.dat.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.changeCacheFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Radio230599_cache.dat");
                isCachingEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                cacheHolder = null;
                isCachingEnabled();
            }

        };
        // Blink step: the time text alternates between VISIBLE (0) and INVISIBLE (4); INVISIBLE
        // keeps the view's space, so the bar does not shift. blinkState true means the text is
        // hidden and will be shown next, so starting from false the first step hides it.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run()
            {
                // Before the time view has been looked up, a step does nothing.
                if (timeCurrentView != null)
                {
                    TextView obj = timeCurrentView;
                    int i;
                    if (blinkState)
                    {
                        i = 0;
                    } else
                    {
                        i = 4;
                    }
                    obj.setVisibility(i);
                    blinkState = !blinkState;
                }
            }
        });
        // Position tick: with a seek bar, both bar and time text follow the service position;
        // without one only the time text does. It reposts itself after 1000 ms on the same view
        // only while the service is playing, so the loop ends by itself on pause or stop.
        progressRunnable = new Runnable() {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int i = audioService.getPosition();
                        // A position of -1 shows 0:00 instead of a formatted time.
                        if (i != -1)
                        {
                            seekBar.setProgress(i);
                            setCurrentTimeText(formatTime(i));
                        } else
                        {
                            seekBar.setProgress(i);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressRunnable, 1000L);
                            return;
                        }
                    } else
                    {
                        isRadio();
                        int j = audioService.getPosition();
                        if (j != -1)
                        {
                            setCurrentTimeText(formatTime(j));
                        } else
                        {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            timeCurrentView.postDelayed(progressRunnable, 1000L);
                            return;
                        }
                    }
                }
            }

        };
    }

    /**
     * Worked example: title "Song" with album "Live", no artist and year "1999" gives "Song (Live,
     * 1999)". With only an artist "Band" it gives "Song (Band)". A shareable uri is appended after
     * a space. An empty title falls back to the uri alone, and a null item to empty text. A
     * non-empty text is wrapped in the listening_to string; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if (album != null && album.length() > 0)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                if (artist != null && artist.length() > 0)
                {
                    flag1 = true;
                } else
                {
                    flag1 = false;
                }
                if (year != null && year.length() > 0)
                {
                    flag2 = true;
                } else
                {
                    flag2 = false;
                }
                // The parenthesis is added only when at least one part exists, and parts follow
                // the fixed order album, artist, year with a comma and space between them.
                if (flag || flag1 || flag2)
                {
                    String s3 = title + " (";
                    if (flag)
                    {
                        s3 = s3 + album;
                        if (flag1)
                        {
                            s3 = s3 + ", " + artist;
                        }
                        if (flag2)
                        {
                            s3 = s3 + ", " + year;
                        }
                    } else
                    if (flag1)
                    {
                        s3 = s3 + artist;
                        if (flag2)
                        {
                            s3 = s3 + ", " + year;
                        }
                    } else
                    if (flag2)
                    {
                        s3 = s3 + year;
                    }
                    title = s3 + ")";
                }
                // Only remote items carry their uri in the text; other items show the built title
                // alone.
                if (audioitem.isRemote())
                {
                    s = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                } else
                {
                    s = title;
                }
            } else
            {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                {
                    s = audioitem.uri;
                }
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Sets a system sound from a playlist position once storage writing is allowed. Type 1, 2 or 3
     * becomes the sound kind 1, 2 or 4 passed to setRingtoneOfType. Without the permission the
     * request is parked in the pending fields and resumed by onRequestPermissionsResult; with it,
     * the sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        // Parked first so that both the dialog answer and the permission callback can read them.
        pendingRingtoneType = type;
        pendingItemIndex = index;
        // A result other than 0 (PERMISSION_GRANTED) means the storage permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the platform says a rationale should be shown, the user first sees an
            // explanation; OK requests the permission, while Cancel or dismissal forgets the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        switch (i)
                        {
                        // -1 is the positive button; the request code is the pending type, which
                        // onRequestPermissionsResult maps back to a sound kind.
                        case -1:
                            ActivityCompat.requestPermissions(Radio230599.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRingtoneType);
                            return;

                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            } else
            {
                // No rationale needed: the permission is requested directly, with the pending type
                // as request code, so an alarm request uses code 3.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, pendingRingtoneType);
                return;
            }
        }
        switch (type)
        {
        case 1: // '\001'
            setRingtoneOfType(index, 1);
            break;

        case 2: // '\002'
            setRingtoneOfType(index, 2);
            break;

        // Alarm requests use type 3 here but sound kind 4, the value getRingtoneTypeName names as
        // the alarm sound.
        case 3: // '\003'
            setRingtoneOfType(index, 4);
            break;

        // Any other type sets nothing but still clears the pending request below.
        default:
            break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks Radio230599_PlaylistManager to load Radio230599_playlist.json, passing l under the
     * MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.action.LOAD", null, this, Radio230599_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230599_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; the cancel
     * listener covers dismissal without a button, such as the back key.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows the info dialog for item, with info used for the stream metadata rows. The task and
     * pending item are cleared first, so a later onSaveInstanceState no longer stores the item as
     * being fetched, and the dialog work is posted to handler.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        currentTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // Order matters: the progress dialog goes first, then the fields are filled
                    // before showDialog(2), because onPrepareDialog reads them to fill the views;
                    // the scroll offset is reset so a new dialog opens at the top.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * different objects, and stores its enum name under PLAYLIST_MODE in the app preferences,
     * where getPlaybackShuffleMode reads it back. A toast appears only for a non-empty message;
     * menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistorder, String s)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistorder;
        }
        Playlist playlist1;
        if (audioService != null)
        {
            playlist1 = audioService.getPlaylist();
        } else
        {
            playlist1 = null;
        }
        if (playlist1 != null)
        {
            playlist1.shuffleMode = playlistorder;
        }
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistorder.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // read.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
     * is set, and the enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String s;
        // An info that is the ShoutcastInfo.empty() instance counts as no metadata. The stream stats
        // then stay empty and their rows hidden.
        if (info != null && info != ShoutcastInfo.empty())
        {
            // Platform line separator, used between the item title and song title and between the
            // stats lines.
            String s1 = System.getProperty("line.separator");
            // Example: item title Station One and song title Blue Tune give Station One, a blank
            // line, then Blue Tune. With an empty song title the item title stands alone.
            if (info.getSongTitle().length() > 0)
            {
                infoTitle = item.title + s1 + s1 + info.getSongTitle();
            } else
            {
                infoTitle = item.title;
            }
            // Five lines: online or offline by a non-zero status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each from its formatted string
            // resource.
            s = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(s1)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(s1)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(s1)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else
        {
            infoTitle = item.title;
            s = "";
        }
        infoShoutcast = s;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // info built by this method.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Shows pause and hides play only when flag is true and the service is on this playlist, and
     * the reverse otherwise; 8 is GONE and 0 is VISIBLE. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        boolean playing;
        if (flag && isPlayingThisPlaylist())
        {
            playing = true;
        } else
        {
            playing = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(8);
            } else
            {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private static boolean isPodcast()
    {
        return false;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream gets a metadata request.
     */
    private boolean isNewBadHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * True when the cache service maps the file name, through getPath, to a file that exists;
     * false without the service or with a null or empty name.
     */
    private boolean isCachedFileOnDisk(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getPath(s)).exists();
    }

    /**
     * Formats a service position for the time text; callers show 0:00 themselves when the position
     * is -1.
     */
    private static String formatTime(int i)
    {
        return TimeFormatter.format(i);
    }

    /**
     * Used when the app may not change system settings. It parks the request and offers to open
     * the system screen for this package; the result returns to onActivityResult with request code
     * 50, which retries the request, while Cancel or dismissal forgets it.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                switch (i)
                {
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: uri opens the settings screen for this app alone.
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing. One Toast object, created short (0) with empty text, is
     * reused and given each message through setText.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping its current track when it matches.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. A service with no playlist skips
        // the matching below and just receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When current.isEqualTo(playlist) holds, index matching is skipped. Otherwise a
                // service playlist that is not the same playlist as the new one stays in place
                // through the early return, and a same playlist gets its current index carried
                // over.
                if (!current.isEqualTo(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Index choice, traced: service playlist at index 4 whose item matches the
                    // service's current item keeps 4. If it does not match, the current item is
                    // searched in the new playlist by item and then by uri; found at 2, the new
                    // playlist moves to 2. Not found leaves -1, which isValidIndex rejects.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(audioitem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a playlist, so the new list
                // shows the same state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached only when the service had no playlist or holds an equal or same playlist; as
            // at every setPlaylist call here, playerType is then set to 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isRadio()
    {
        return true;
    }

    /**
     * With -1, the tint comes from the text color of the theme named by the toolbar_theme
     * attribute; when that attribute resolves to 0, toolbarTint keeps its previous value. Any
     * other argument is used directly. The tint then colors the play, pause and stop icons with
     * SRC_IN, which keeps each icon's shape and replaces its color, and the title and time text.
     */
    private void applyToolbarTheme(int i)
    {
        if (i == -1)
        {
            int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (k != 0)
            {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, k));
                toolbarTint = i;
            }
        } else
        {
            toolbarTint = i;
        }
        computedTint = toolbarTint;
        int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (j != 0)
        {
            computedTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, j), toolbarTint);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
        {
            imageview.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(R.id.pause);
        if (imageview != null)
        {
            imageview.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
        {
            textview.setTextColor(toolbarTint);
        }
        textview = (TextView)findViewById(R.id.time_current);
        if (textview != null)
        {
            textview.setTextColor(toolbarTint);
        }
        imageview = (ImageView)findViewById(R.id.stop);
        if (imageview != null)
        {
            imageview.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for playlist position i with the sound kind type (1, 2 or 4).
     * Checks run in order: external storage mounted, playlist present, item at a valid index, not
     * a live stream, and telephony present when a ringtone is asked for; each failure shows a long
     * toast (length 1) and stops. The outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneOfType(int i, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(i))
                {
                    item = playlist.getItem(i);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for any kind other than 1, 2 or 4, so type
                        // must be one of those here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 1).show();
                        return;
                    }
                    // Only ringtones need a phone; notification and alarm sounds are allowed on
                    // devices without telephony.
                    if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1).show();
    }

    /**
     * Looks the time view up once and keeps it; does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String s)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(s);
        }
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    /**
     * Starts track i of this playlist. The index is set on the local playlist first, so the
     * service receives a playlist already pointing at i; then the play action goes out with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at i or audioService is still
     * null.
     */
    private void playTrack(int i)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((playlistadapter != null ? (AudioItem)playlistadapter.getItem(i) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the view reference makes refreshPlayerUi fetch the service's now-playing
            // title again, since it sets the title only when this reference is null.
            trackTitleView = null;
            // If the binding is not up, the same intent is used to bind, and onServiceConnected
            // then refreshes the controls instead of the call below.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, 1);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * statusText keeps the text so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    // Caching is not used by this activity.
    private static boolean isCachingEnabled()
    {
        return false;
    }

    /**
     * Maps the sound kind to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value, including 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i)
    {
        switch (i)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + i);

        case 4: // '\004'
            return getString(R.string.alarm_sound);

        case 1: // '\001'
            return getString(R.string.ringtone);

        case 2: // '\002'
            return getString(R.string.notification_sound);
        }
    }

    private static Playlist.RepeatMode getPlaybackRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Gives radio_event: Radio is lower-cased and _event appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A playlist built
     * with name, source, current shuffle mode, repeat OFF and this class's name as id is set as
     * the manager's current playlist before the EXPAND intent goes out, with SAVE_AFTER_EXPANDING
     * true and the file name. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void refreshPlaylistFromManager()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230599_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistexpander = new Playlist.PlaylistBuilder(this);
        playlistexpander.name = "Radio230599/radio_playlist_790958_260045_230599";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaybackShuffleMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id onCreate gives a playlist built from resources.
        playlistexpander.id = getClass().getName();
        Radio230599_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230599_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230599_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230599_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230599_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230599_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list and restores the scroll position, then handles
     * pending auto-play. The adapter is created on the first call and later only given the new
     * playlist.
     */
    private void updateTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230599));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
            {
                playlistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            // listIndex is written by savePlaybackState; with nothing stored the list scrolls to
            // the top.
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
        }
        // Auto-play needs both playlist and service; without them the requests stay pending for
        // onServiceConnected.
        if (playlist == null || audioService == null)
        {
            return;
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        // Example: service paused on this same playlist, so nothing starts, yet the request is
        // still dropped.
        if (autoPlayTrack >= 0)
        {
            boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !flag)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else
        if (autoPlayPending)
        {
            boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !flag1)
            {
                playTrack(0);
            }
        } else
        {
            return;
        }
        // Reached after either auto-play branch, so a pending track 0 request is dropped even when
        // it did not start.
        autoPlayPending = false;
    }

    /**
     * App preferences file named for AudioActivity, separate from this activity's getPreferences
     * file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", 0);
    }

    /**
     * Stored choice first, then the local playlist's mode, then the service's, and SEQUENTIAL
     * last. Example: PLAYLIST_MODE holding SHUFFLE returns SHUFFLE whatever the playlist says. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackShuffleMode()
    {
        SharedPreferences sharedpreferences = getAppPreferences();
        String stored = sharedpreferences != null ? sharedpreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playlistorder = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (playlistorder == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playlistorder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistorder;
    }

    /**
     * Saves the first fully visible row, or 0 when -1 comes back because no row is fully visible,
     * and with a playlist also its playback state name and current index. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int i = 0;
            int j = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (j != -1)
            {
                i = j;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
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
     * Gate for most updates: service and playlist must both exist and the service's playlist must
     * be the same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stopping the blinker can leave the text hidden, so it is made VISIBLE again.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    /**
     * From API 23, changing system sounds needs the user-granted write-settings permission,
     * checked with Settings.System.canWrite; earlier versions return true.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * 0 (PHONE_TYPE_NONE) does.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * With the menu item present, the spinner layout replaces its icon and the deferred flag is
     * cleared; without it, progressActive is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        boolean flag;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            flag = false;
        } else
        {
            flag = true;
        }
        progressActive = flag;
    }

    /**
     * Used when playback stops: seek bar and time text go back to zero, the seek bar being looked
     * up if needed.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Removing the action view brings back the normal refresh icon; the deferred flag is cleared
     * too, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressActive = false;
    }

    /**
     * Brings the controls in line with the service, only when it plays this playlist. With a track
     * loaded, the title is fetched if the view reference was cleared, the time text shows the
     * position (0:00 for -1), and while playing the tick is rescheduled; old posts are removed
     * from both views first, so only one tick chain runs.
     */
    private void refreshPlayerUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                String s;
                if (i != -1)
                {
                    s = TimeFormatter.format(i);
                } else
                {
                    s = "0:00";
                }
                setCurrentTimeText(s);
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    if (seekBar != null)
                    {
                        seekBar.removeCallbacks(progressRunnable);
                    }
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed with setCurrentPlaylist before the SAVE intent is sent, the same
     * order refreshPlaylistFromManager uses; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.action.SAVE", null, this, Radio230599_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230599_playlist.json");
        Radio230599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    @Override
    public void onItemClick(int i)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i >= 0)
        {
            playTrack(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu contextmenu, int i)
    {
        // Builds the row menu: group ids 6 track info, 1 ringtone, 2 notification, 3 alarm and 4
        // share, each with the row position as item id. onContextItemSelected branches on the
        // group and uses the item id as playlist index. Nothing is added for an invalid position.
        if (playlist != null)
        {
            boolean flag = playlist.isValidIndex(i);
            if (flag)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    contextmenu.setHeaderTitle(audioitem.title);
                    contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
                } else
                {
                    // A null item gets a generic header and no info entry, but still the sound and
                    // share entries below.
                    contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony())
                {
                    contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled)
                {
                    contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                {
                    contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled)
                {
                    contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
                    return;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio230599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // Request code 50 comes from the write-settings screen. The permission is checked again
        // rather than relying on the result code; if now granted, the parked request continues
        // through setRingtoneWithPermission, which still checks the storage permission.
        if (i == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id; buttons acting on the service do nothing while
     * audioService is null.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int i = view.getId();
            if (i == R.id.play)
            {
                // Play hands the playlist to the service and starts at the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j;
                    if (playlist != null)
                    {
                        j = playlist.getCurrentIndex();
                    } else
                    {
                        j = 0;
                    }
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", j);
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else
            if (i == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                    return;
                }
            } else
            if (i == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                    return;
                }
            } else
            if (i == R.id.prev)
            {
                // While the service plays this playlist, previous goes to the service; otherwise
                // only the local current index moves and the list is redrawn, so nothing plays.
                if (isPlayingThisPlaylist())
                {
                    Intent intent3 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent3);
                    return;
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
            }
            if (i == R.id.next)
            {
                // Next follows the same rule, advancing the local playlist with a MANUAL reason
                // when the service plays something else.
                if (isPlayingThisPlaylist())
                {
                    Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent4);
                    return;
                } else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null)
                    {
                        adapter1.notifyDataSetChanged();
                    }
                    return;
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
            }
            if (i == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode stored choice
                // first, as getPlaybackShuffleMode does.
                if (getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            if (i == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, a missing playlist
                // or mode counting as OFF; each step shows its toast.
                Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatmode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;

                default:
                    return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // Dispatches row menu choices by group id with the item id as playlist index; item id -1
        // means no row and goes to the superclass. Handled groups return true even when their
        // checks stop them, so the superclass sees only unknown groups.
        int i = menuitem.getItemId();
        if (i == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        int j = menuitem.getGroupId();
        AudioItem audioitem;
        switch (j)
        {
        default:
            return super.onContextItemSelected(menuitem);

        case 1: // '\001'
            // Sound entries first need the write-settings permission; once it is present,
            // setRingtoneWithPermission checks the storage permission.
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, i);
                } else
                {
                    requestWriteSettingsPermission(1, i);
                }
            }
            return true;

        case 2: // '\002'
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, i);
                } else
                {
                    requestWriteSettingsPermission(2, i);
                }
            }
            return true;

        case 3: // '\003'
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, i);
                } else
                {
                    requestWriteSettingsPermission(3, i);
                }
            }
            return true;

        case 4: // '\004'
            if (shareMenuEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    audioitem = playlist.getItem(i);
                    if (audioitem != null)
                    {
                        // Share text from buildNowPlayingText, or listening_to with the app title
                        // when the item yields nothing.
                        String s = buildNowPlayingText(audioitem);
                        String s1;
                        if (s.length() == 0)
                        {
                            s1 = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                        } else
                        {
                            s1 = s;
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s1);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            return true;

        case 6: // '\006'
            if (playlist != null)
            {
                audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    audioitem.type.isLiveStream();
                    // The item is parked and dialog 3 shown; onPrepareDialog for id 3 starts the
                    // fetch, and its result later opens dialog 2.
                    pendingInfoItem = audioitem;
                    showDialog(3);
                }
            }
            break;

        case 11: // '\013'
            if (playlist != null)
            {
                audioitem = playlist.getItem(i);
                if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                {
                    // Download then play: a PendingIntent for the play action of AudioService
                    // carries track index, player type 3, playlist id, the manager's action
                    // prefix, the title and a second PendingIntent that reloads the playlist file.
                    // Each PendingIntent gets its own request code from RequestCodes.next(), so
                    // the system keeps them apart from other pending intents of the app.
                    int requestCode = RequestCodes.next();
                    Playlist playlist1 = playlist;
                    String title = audioitem.title;
                    Intent intent3 = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                    intent3.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", i);
                    intent3.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    if (playlist1 != null)
                    {
                        intent3.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", playlist1.id);
                    }
                    intent3.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230599_PlaylistManager.getIntentActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        intent3.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio230599_PlaylistManager.createLoadIntent(this, "Radio230599_playlist.json");
                    intent3.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, intent3, 0);
                    if (pendingintent != null)
                    {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the play PendingIntent goes to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioitem.uri, false, true, pendingintent);
                        } else
                        {
                            Intent intent9 = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent9.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioitem.uri);
                            intent9.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                            intent9.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(intent9);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
            }
            break;

        case 12: // '\f'
            if (playlist != null)
            {
                audioitem = playlist.getItem(i);
                if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                {
                    // Plain download: the same two routes, with AUTOPLAY false and no play intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioitem.uri);
                        return true;
                    }
                    Intent intent2 = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioitem.uri);
                    intent2.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                    startService(intent2);
                    return true;
                }
            }
            break;

        case 13: // '\r'
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null)
            {
                audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    audioCacheService.cancelDownload(audioitem.uri);
                    return true;
                }
            }
            break;

        case 14: // '\016'
        case 15: // '\017'
            playTrack(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16: // '\020'
            // Pause and stop act only on the current track of this playlist while the service
            // holds it.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent4 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent4);
                return true;
            }
            break;

        case 17: // '\021'
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent5 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent5);
                return true;
            }
            break;

        case 18: // '\022'
            if (audioService != null && playlist != null)
            {
                // Reset position: for the current track the service position is reset and, with a
                // cache service, the stored value set to 0; for another track only the cache value
                // is set. The list is redrawn only when something changed.
                boolean flag2 = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setValue(playlist.getUri(i), 0);
                    }
                    flag2 = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setValue(playlist.getUri(i), 0);
                    flag2 = true;
                }
                if (flag2)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case 19: // '\023'
            if (playlist != null)
            {
                audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    // Deleting goes to the bound cache service, else through a DELETE intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteItem(audioitem.uri);
                        return true;
                    }
                    Intent intent6 = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent6.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioitem.uri);
                    startService(intent6);
                    return true;
                }
            }
            break;
        }
        return true;
    }

    /**
     * Setup order: the controls are inflated and wired, the list gets its layout manager, saved
     * state is restored, then the playlist is loaded or built, and finally the toolbar tint is
     * applied.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio230599_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
            {
                viewstub.setVisibility(8);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; later code reads recyclerView directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
            accentColor = AppTitles.getDefaultIndex(this);
        }
        boolean flag;
        if (bundle != null)
        {
            // flag ends true when the info dialog was open or a fetch was pending; it then makes
            // loadPlaylist use age 0 instead of 24 hours.
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                flag = true;
            }
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start; a recreated activity has a bundle and keeps -1.
        if (intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded through it,
        // and a plain one is built at once from the file, title, description and type arrays.
        // Example: recreation with the info dialog open gives flag true, so the load passes 0
        // instead of 86400000 ms (24 hours).
        if (!Radio230599_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230599_track_types, R.array.Radio230599_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder playlistexpander = new Playlist.PlaylistBuilder(this);
                playlistexpander.name = "Radio230599/radio_playlist_790958_260045_230599";
                playlistexpander = playlistexpander.fromResources(this, R.array.Radio230599_track_files, R.array.Radio230599_track_titles, R.array.Radio230599_track_descriptions, R.array.Radio230599_track_types);
                playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander.shuffleMode = getPlaybackShuffleMode();
                playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander.id = getClass().getName();
                playlist = playlistexpander.build();
                updateTrackList();
            }
        } else
        {
            // A load already running answers with a broadcast, so none is started; on a fresh
            // start the refresh flags are worked out here, and the spinner starts if the manager
            // is expanding.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio230599_track_types, R.array.Radio230599_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio230599_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes the tint come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
        // fetched. The info view is kept in trackInfoView because onPrepareDialog fills it each
        // time the dialog is shown.
        switch (i)
        {
        case 2: // '\002'
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3: // '\003'
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch with interruption allowed and
            // forgets the item; without a running task it does nothing more.
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // With the share button on, the item is forced into the action bar (2 is
        // SHOW_AS_ACTION_ALWAYS) with a share icon.
        if (shareButtonVisible)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The fetch task and blinker are stopped and the service reference dropped; the binding
        // itself is released in onStop.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingInfoItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        // Items that leave flag false here, including both shuffle items, are passed on to the
        // superclass after their action.
        switch (menuitem.getItemId())
        {
        // This screen always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            flag = true;
            break;

        case R.id.refresh:
            // Scroll position and playback state are saved before the playlist is rebuilt.
            savePlaybackState();
            refreshPlaylistFromManager();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.share:
            // Share text: with a loaded service track, listening_to around its now-playing text
            // unless that is the no_track string, plus the uri of a remote current item; otherwise
            // the playlist's current item through buildNowPlayingText. Example: now-playing Blue
            // Tune on a remote item gives listening_to with Blue Tune, a space, then the uri.
            // Empty text falls back to the app title.
            String s = "";
            if (audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                {
                    s = getString(R.string.listening_to, s1);
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isRemote())
                {
                    if (s.length() > 0)
                    {
                        s = s + " ";
                    }
                    s = s + audioitem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildNowPlayingText(playlist.getCurrentItem());
            }
            String s2;
            if (s.length() == 0)
            {
                s2 = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
            } else
            {
                s2 = s;
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s2);
            startActivity(intent);
            flag = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        if (!flag)
        {
            return super.onOptionsItemSelected(menuitem);
        } else
        {
            return true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll and playback state are saved every time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        // Dialog 2: each section (artist, album, year, stream stats, description) shows its
        // heading, divider line and text only when its field is non-empty and is GONE otherwise;
        // an empty title shows track_has_no_title.
        if (i == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String s;
                    if (infoTitle != null && infoTitle.length() > 0)
                    {
                        s = infoTitle;
                    } else
                    {
                        s = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(s);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(0);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(0);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(infoYear);
                        yearText.setVisibility(0);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(0);
                        // Scrolling is posted so it runs after the dialog has been laid out,
                        // restoring the saved offset.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else
        if (i == 3)
        {
            // Dialog 3: starts the fetch for the pending item and keeps the task in currentTask so
            // cancelling the dialog can stop it.
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                // Live streams: a uri other than lastBadHtml gets a StreamInfoTask2 request; a
                // matching uri skips the request and opens the info dialog with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingInfoItem = item;
                        StreamInfoTask2.ResultListener listener = new Radio230599_TrackInfoResultListener(this, item);
                        StreamInfoTask2 metadatatask = new StreamInfoTask2(listener);
                        currentTask = metadatatask;
                        metadatatask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                // Other items use a load callback; assets are opened from the app's assets and
                // read by AssetInfoTask, everything else by StreamInfoTask from the uri.
                pendingInfoItem = item;
                LoadCallback listener = new Radio230599_TrackInfoLoadCallback(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask assettask = new AssetInfoTask(listener);
                    currentTask = assettask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path: folder tracks and uri a.mp3 give tracks/a.mp3; a null or
                        // empty folder leaves a.mp3.
                        String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assettask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(s)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // A missing asset clears the fetch state and removes the progress dialog
                        // on the next handler turn.
                        ioexception.printStackTrace();
                        currentTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streaminfotask = new StreamInfoTask(listener);
                currentTask = streaminfotask;
                streaminfotask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed;
            // the removal is posted so it happens after this call returns.
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] as, int[] ai)
    {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to sound kinds 1, 2
        // and 4. The sound is set only when a result exists and the first is 0
        // (PERMISSION_GRANTED); an empty result array, as for an interrupted request, sets
        // nothing. The pending request is cleared in every case.
        switch (i)
        {
        case 1: // '\001'
            if (ai.length > 0 && ai[0] == 0)
            {
                setRingtoneOfType(pendingItemIndex, 1);
            }
            break;

        case 2: // '\002'
            if (ai.length > 0 && ai[0] == 0)
            {
                setRingtoneOfType(pendingItemIndex, 2);
            }
            break;

        case 3: // '\003'
            if (ai.length > 0 && ai[0] == 0)
            {
                setRingtoneOfType(pendingItemIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning from the background re-syncs an expandable playlist: status EXPANDED starts a
        // fresh expansion, SAVED a load with the 24 hour limit, any other status nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playliststatus = Radio230599_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                refreshPlaylistFromManager();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when set; its presence tells onCreate a fetch was in
        // progress.
        if (pendingInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                infoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once: bindRequested covers the gap before onServiceConnected. Flag 1 is
        // BIND_AUTO_CREATE, so the service is created if needed.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, 1);
        }
        IntentFilter intentfilter;
        // Receivers are created and registered only when absent; onStop nulls them, so each start
        // registers each receiver once.
        if (audioReceiver == null)
        {
            intentfilter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            intentfilter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            intentfilter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            intentfilter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            intentfilter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
            }
        }
        if (playlistReceiver == null)
        {
            intentfilter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
            }
        }
        // Before the first connection audioService is null and this does nothing;
        // onServiceConnected repeats it.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving.
        if (playlistExpandable && !Radio230599_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Unbinding also covers a bind request whose connection never arrived.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The tick is removed from both views so no update runs on a stopped screen.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Clearing these references makes the next refreshPlayerUi fetch the title again and
        // resetProgress look the seek bar up again.
        trackTitleView = null;
        seekBar = null;
        // Stopping the spinner also clears progressActive, so it is not restarted from a stale
        // flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // i is the swatch color, -1 when none; j goes to applyToolbarTheme, where -1 means a
        // theme-derived tint.
        if (i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout supplies the list, the control stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Results from Radio230599_PlaylistManager, told apart by action.
            String action = intent.getAction();
            boolean loadedAction = "net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = false;
            if (loadedAction)
            {
                // Checked before the playlist field is replaced, so it compares with the old
                // playlist: the service is given the new one only when it has no playlist or the
                // same one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = true;
                }
                // Repeat mode comes from getPlaybackRepeatMode and shuffle from the stored
                // preference, overriding what the loaded file held.
                Playlist.RepeatMode repeatmode = getPlaybackRepeatMode();
                Playlist.ShuffleMode playlistorder = getPlaybackShuffleMode();
                Playlist loaded = Radio230599_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = playlistorder;
                    // Order: sync with the service, show the list (which may start auto-play),
                    // write the playlist back, then hand it to the service when allowed and
                    // refresh controls and blinking.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    isRadio();
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so one is built by expansion from the
                // resources.
                refreshPlaylistFromManager();
                return;
            }
            if ("net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = true;
                }
                Playlist.RepeatMode repeatmode = getPlaybackRepeatMode();
                Playlist.ShuffleMode playlistorder = getPlaybackShuffleMode();
                Playlist expanded = Radio230599_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = playlistorder;
                    // Same steps as a load, without writing the file again, since the expand
                    // request already asked for saving.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app790958.Radio230599.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Errors carry a PlaylistStatus name; only ERROR_EXPANDING stops the spinner, load
                // and save errors change nothing, and PLAYLIST_SAVED needs no work.
                String status = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts from the service are ignored unless it is playing this screen's playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra holds a PlaybackState name.
                String state = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing: title from the service, pause button shown, blinking off, progress at
                // zero.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopped: progress reset, play button shown, blinking off; the title is cleared
                // unless it already shows the no_track text.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // Playing: refreshPlayerUi restarts the tick chain and fetches the title if
                // needed.
                case Playing:
                    isPodcast();
                    isRadio();
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after any state change so the list shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates: seek bar and time text when the seek bar exists, else the time
            // text only; a missing extra gives 0.
            if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isRadio();
                int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(position));
                return;
            }
            if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                // Now-playing text: missing or empty text shows no_track; while stopped, a title
                // other than no_track is blanked. Example: stopped with title Blue Tune, any new
                // text gives an empty title.
                String text = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no work here; ERROR shows its message in the title when one is
            // given.
            if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        Radio230599 activity;

        @Override
        protected final Object doInBackground(Object[] aobj)
        {
            // Runs only with a playlist and a bound cache service; otherwise it reports no change.
            Playlist playlist1 = activity.playlist;
            boolean changed = false;
            if (playlist1 != null && activity.audioCacheService != null)
            {
                // Storage and download availability are read once per run.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(),
                    // used only for the isSameAs comparison.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                // Flag and file must agree: a cached flag is cleared when storage
                                // is unavailable or the file is gone; a DOWNLOADED item without
                                // the flag gets it when the file exists, else goes back to NONE.
                                if (cacheitem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileOnDisk(cacheitem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheitem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheitem.state;
                                // A QUEUED item starts downloading when downloads are allowed and
                                // it is downloadable and not live; a PLAYING or STREAMING entry
                                // that is not the current item of this playlist becomes STOPPED.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioitem.uri);
                                    }
                                } else
                                if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other service
                            // state it is skipped and left unchanged.
                            if (playingThisPlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only the flag and file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                if (cacheitem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheitem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else
                                {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheitem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
