/*
 * Shows a radio playlist in a RecyclerView and turns taps, context-menu picks and toolbar actions
 * into calls or intents for AudioService, AudioCacheService, SetRingtoneService and
 * Radio230578_PlaylistManager. The playlist is either built straight from string-array resources
 * or, when expandable, loaded or expanded by the playlist manager. The manager hands it back
 * through its static shared-playlist slot and a local broadcast. Once bound, the player service
 * gets this playlist unless it already holds a non-empty one for which isSamePlaylist is false.
 * Its state broadcasts then drive the title, time, buttons and blinker. onStart binds the player
 * and registers the receivers, and onStop saves, unbinds and unregisters them.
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

public class Radio230578 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Ids for the legacy managed dialogs. showDialog builds each one once in onCreateDialog and
     * refills it in onPrepareDialog on every show. removeDialog discards it, so the next show
     * builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Tone
     * requests passed to requestPermissions use the codes 1 to 3 instead, so the two paths never
     * collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no station has been chosen yet. onCreate replaces it with AppTitles' default index,
     * and the share actions fall back to that station's title when no track text can be built.
     */
    int stationId = -1;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    /**
     * Tone request kept across the permission dialogs and the system settings screen: 1 ringtone,
     * 2 notification, 3 alarm, with the track's playlist index beside it. Both return to -1 once a
     * request is finished, refused or cancelled. onActivityResult resumes a request only when
     * neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The default 0xdfffffff is white with an alpha of 0xdf (223 of 255). applyToolbarColors
     * overwrites iconColor from the theme or the swatch and derives toolbarIconColor from it.
     */
    private int iconColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarColor;

    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Text for the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they pass through the instance bundle so the dialog can be rebuilt after
     * recreation. A null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value means the progress dialog is up. It is
     * saved as a parcelable, and when restored it sets restoringTrackInfo in onCreate, which makes
     * an expandable playlist load with a zero max age.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch for gettingTrackItem. It is cancelled by the progress dialog's cancel listener
     * and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private Toast toast = null;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it skips StreamInfoTask2 and shows
     * empty stream info. It is volatile, so a write made on another thread is seen by the main
     * thread, and it survives recreation through the bundle.
     */
    volatile String lastFailedUrl;
    /**
     * Keeps the refresh action in the options menu; it is set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshProgress runs before onCreateOptionsMenu has found the refresh item, so
     * the spinner starts once the menu exists. stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheHelper cacheClient;

    /**
     * serviceBound becomes true in onServiceConnected, and bindingRequested becomes true as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still waiting for its connection is undone too.
     */
    private boolean serviceBound = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean bindingRequested = false;
    private boolean retainedInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed once, by whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display at the time onCreate ran.
     */
    private int displayRotation = -1;

    /**
     * Request to play track 0 once a playlist and a service are both ready. onCreate sets it
     * false, and both consumers clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * whatever thread posts them.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The playlist shown and, once the service adopts it, played. onServiceConnected may swap it
     * for the service's own object, and PlaylistManagerReceiver may swap it for the manager's
     * shared playlist.
     */
    private Playlist playlist;

    /**
     * Connection for AudioService. On connect it shares playlists with the service and performs
     * any autoplay still pending. On disconnect only the bound flag drops.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef. The null checks below allow for
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons. It returns at once unless the service is
            // playing this playlist.
            updateNowPlayingUi();
            // Reattaching to a paused session of this playlist restarts the blinking time display
            // that the Paused broadcast would otherwise have started.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist for which isSamePlaylist is false is left
                // untouched, so whatever the service plays keeps going. Only a null or empty one
                // is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of our playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of control sets player type 3, the same value the play
                        // intents send as PLAYER_TYPE, and turns auto-resume off.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // The adapter must point at the adopted object too. Otherwise it would
                        // keep drawing the old instance while the service updates the new one's
                        // index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent wins over pendingAutoPlay. As in
                // refreshPlaylistAdapter it plays only when the service is stopped, or paused on
                // a different playlist. Both flags are cleared and the method returns, so track 0
                // is never started as well.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                // Unlike refreshPlaylistAdapter, this path plays track 0 without checking whether
                // the service is stopped or paused.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. While it is bound, the menu actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio230578_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Ticks once a second while the service plays: it shows the position, then reposts itself on
     * the seek bar if there is one, or otherwise on the time view. updateNowPlayingUi removes it
     * from both views before posting, so only one chain runs, and onStop removes it. A position of
     * -1 means none is known: the bar is set to -1, which SeekBar clamps to 0, and the time reads
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The chain ends by not reposting once playback stops running;
                    // updateNowPlayingUi starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the time display's visibility. The flag starts false, so the first tick
     * hides it. Callers that stop the blinker set the view VISIBLE again themselves, except
     * onDestroy, which only stops it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                TextView textView = currentTimeView;
                int visibility;
                if (titleBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds share text for an item. With a title, any album, artist and year follow in
     * parentheses in that order, joined by commas. For example, title Song, album A, year 1999 and
     * no artist give Song (A, 1999). A remote item then gets a space and its uri. Without a title
     * the uri alone is used, with no second copy of it.
     */
    private String buildShareText(AudioItem item) {
        String selectedItem = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                    selectedItem = item.uri;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of album, artist or year is non-empty;
                // a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    selectedItem = title + " (";
                    if (hasAlbum) {
                        selectedItem += album;
                        if (hasArtist) {
                            selectedItem += ", " + artist;
                        }
                        if (hasYear) {
                            selectedItem += ", " + year;
                        }
                    } else if (hasArtist) {
                        selectedItem += artist;
                        if (hasYear) {
                            selectedItem += ", " + year;
                        }
                    } else if (hasYear) {
                        selectedItem += year;
                    }
                    selectedItem += ")";
                } else {
                    selectedItem = title;
                }
                if (item.isRemote()) {
                    if (selectedItem.length() > 0) {
                        selectedItem += " ";
                    }
                    selectedItem += item.uri;
                }
            }
        }

        // A non-empty item part passes through the listening_to format. An empty one gives "", so
        // the callers fall back to the station name.
        return selectedItem.length() > 0 ? getString(R.string.listening_to, selectedItem) : "";
    }

    /**
     * A device with no TelephonyManager counts as able to ring. Only a reported phone type of
     * PHONE_TYPE_NONE hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Resolves the shuffle mode from the stored PLAYLIST_MODE preference first, then the current
     * playlist, then the service, and SEQUENTIAL last. The stored string is the enum name that
     * setShuffleMode writes; valueOf throws IllegalArgumentException for a name the enum lacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Resolves the control color and tints the play, pause and stop icons and the title and time
     * texts with it. -1 asks for the toolbar theme's text color, and if the theme attribute is
     * missing the previous iconColor stays. Since -1 is also 0xffffffff, opaque white cannot be
     * passed as an explicit color. toolbarIconColor is derived from iconColor through the theme's
     * tint but is not applied here.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.iconColor = iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            this.iconColor = iconColor;
        }
        toolbarIconColor = this.iconColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0)
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, styleId), this.iconColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Yields radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        // Start track playing
        playTrack(position);

        String actionName = buildEventName();
        String pageTitle = getActivityTitleForAnalytics();
    }

    /**
     * Fills the long-press menu for a playlist row. The group id names the action (6 info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share), and the item id carries the row's
     * position, which onContextItemSelected reads back. An invalid position leaves the menu empty.
     * A null item still gets the enabled tone and share entries but no info entry, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist position. Id -1 and unknown
     * groups go to the superclass. Groups 1 to 3 need write-settings access, requested first when
     * missing, and then storage permission. Groups 11 to 19 act on downloads, cache state and
     * playback for that position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        // The info is fetched in onPrepareDialog, which reads gettingTrackItem, so the item has to
        // be stored before showDialog.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent;
        AudioItem audioItem;
        switch (groupId) {
            case 1:
                // The enabled flags are checked again here, so a disabled action does nothing even
                // when chosen. The request code passed on is the group id.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                return true;

            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // An empty share text, as for an item with neither title nor uri,
                            // falls back to the station title.
                            if (shareText.length() == 0) {
                                shareText = AppTitles.getTitle(this, stationId);
                                shareText = getString(R.string.listening_to, shareText);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Downloads the item and plays it once it is cached. Only downloadable, non-live items
            // qualify; others return without doing anything.
            case 11:
                if (playlist == null) {
                    return true;
                }
                audioItem = playlist.getItem(id);
                if (!(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                    return true;
                }
                // A fresh request code keeps this PendingIntent distinct from ones made for
                // earlier downloads. Their intents differ only in extras and would otherwise be
                // matched and reused.
                final int requestCode = RequestCodes.next();
                final Playlist list = playlist;
                final String title = audioItem.title;

                // Build an intent to play the item once it has been downloaded
                Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", id);
                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                if (list != null) {
                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", list.id);
                }
                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio230578_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                intent = Radio230578_PlaylistManager.createLoadIntent(this, "Radio230578_playlist.json");
                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null) {
                    // Attempt to download the item, passing the play intent in case the download completes
                    // immediately.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                    } else {
                        intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                break;

            // Same download as group 11, but without autoplay.
            case 12:
                if (playlist == null) {
                    return true;
                }
                audioItem = playlist.getItem(id);
                if (!(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound cache service; without it this does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Play and resume both restart the track through playTrack, then continue to the end
            // of the method and return true.
            case 14:
            case 15:
                playTrack(id);
                break;

            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Resets the stored position of a track. For the current track of the active playlist
            // the service position is reset as well. Whenever the cache service is bound, the
            // cached value for the uri is set to 0. The list is redrawn only when something
            // changed.
            case 18:
                if (audioService == null || playlist == null)
                    return true;

                boolean adapterChanged = false;
                boolean doChange = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (doChange) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                        audioCacheService.setValue(playlist.getUri(id), 0);
                    adapterChanged = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUri(id), 0);
                        adapterChanged = true;
                    }
                }

                if (adapterChanged) {
                    // Update the view to reflect the new state of this item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return true;

            // Deletes the cached copy, either directly through the bound cache service or with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        String actionName = buildEventName();
        String pageTitle = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Swaps the refresh item for a progress view. If the menu is not built yet, the request is
     * recorded and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        boolean delaying = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            delaying = false;
        }

        startProgressWhenReady = delaying;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only hands it the current playlist. It
     * scrolls to the listIndex stored by saveListPosition and then handles pending autoplay, which
     * plays only if the service is stopped, or paused on a different playlist. For example, with
     * the service paused on this same playlist nothing starts, and the flags are still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio230578));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as ours; most UI
     * updates check this first.
     */
    private boolean isPlaybackActive() {
        final AudioService audioService = this.audioService;
        if (audioService == null || playlist == null)
            return false;
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;

        // One Toast is created and reused, so a new message replaces the one showing instead of
        // queuing behind it.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Saves the zero-based position of the most-recently displayed item in the playlist.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // When no row is fully visible, as in an empty list, the result is -1, which is stored as
        // 0.
        if (position == -1)
            position = 0;

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    // The playlist's playback state and current index are stored beside the scroll
                    // position; commit writes synchronously before returning.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Copies the service's current track and player state into the given playlist and
     * hands it to the service.
     */
    private void applyServiceState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds exactly our current playlist, the index is left as
                // it is and only the playback state is copied. A service playlist that
                // isSamePlaylist does not match makes the method return without handing ours over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item being
                    // played. Otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by uri. Example: the service list has index 3, but the
                    // playing item sits at 5 in the new one, so 5 is used. A result of -1 leaves
                    // the new playlist's index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Set the service's playlist to our new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns false without a bound cache service or with a null or empty name. Otherwise it
     * checks the path that the cache service builds for the name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Builds the controls and the list, restores dialog and menu state from the bundle and reads
     * the autoplay track on a fresh start. It then gets a playlist: built from resources at once
     * when not expandable, or requested from the playlist manager, whose answer arrives later as a
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio230578_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden. The inflated id NO_ID keeps the
            // inflated layout's own root id instead of replacing it.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already set, and this activity receives its
        // clicks.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that item changes never alter its own size, so it can
        // skip re-measuring itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppTitles.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was in progress.
        // It makes an expandable playlist load below with a zero max age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay track is read only on a fresh start, so recreation after a rotation does
        // not play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is requested from its saved file and
        // the answer comes back by broadcast. Otherwise the playlist is built from the resource
        // arrays and shown at once.
        if (!Radio230578_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230578_track_types,
                    R.array.Radio230578_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when track info is being restored, otherwise accept up to 24 hours
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230578/radio_playlist_790958_260045_230578";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio230578_track_files,
                        R.array.Radio230578_track_titles,
                        R.array.Radio230578_track_descriptions,
                        R.array.Radio230578_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy here. After recreation the flags come from the bundle and are
            // recomputed only on a fresh start. The spinner shows while the manager expands, and
            // the finished playlist arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio230578_track_types, R.array.Radio230578_track_files);
            }
            if (Radio230578_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the control color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's layout is kept in trackInfoView so that
     * onPrepareDialog and onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later recreation does
                                // not show the dialog again.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task and drops the pending item so it is
                // not saved for restoration. It also removes the dialog, so the next show builds
                // it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides the heading,
     * divider and text of any empty one; a missing title shows a placeholder. For the progress
     * dialog, starts the fetch for gettingTrackItem, or removes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits for layout. Before layout the scroll content has no
                            // height, and ScrollView.scrollTo would clamp the offset to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams get stream info through StreamInfoTask2 unless their uri matches
                // lastFailedUrl. In that case empty info is shown without a request.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio230578_TrackInfoResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackItem = item;
                LoadCallback listener = new Radio230578_TrackInfoLoadCallback(this, item);
                // Asset items are opened from the APK assets under the playlist's folder;
                // other items are read from their url.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder of radio and an item uri of a.mp3 give radio/a.mp3; a null or
                        // empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset and also for one stored
                        // compressed in the APK; both end in the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure, the item's own title and description are shown.
                        // showTrackInfo clears the task state again when it runs.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted runnable, after
            // the current showDialog call has finished.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Cancels any info fetch, stops the blinker and drops the service reference. Unbinding and
     * receiver removal already happen in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        String action;

        // Play hands this playlist to the service first, so it always takes over playback. It
        // starts at the current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            final AudioService audioService = this.audioService;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Start the service playing the current item
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                startService(intent);
                action = buildEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            final AudioService audioService = this.audioService;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            final AudioService audioService = this.audioService;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the step goes to the service. Otherwise only
            // the local current index moves, and the list is redrawn to show the new selection.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    // Refresh the display
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Refresh the display
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode counts
            // as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Marks the track current. Then, if the adapter has an item there and a service is bound,
     * gives the service this playlist and sends a play intent for the index. Without a service
     * only the index changes. When the binding has dropped, bindService reattaches with the same
     * intent, and bindingRequested lets onStop undo it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                // Start the service playing the current item
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;    // Will force a refresh of the track title

                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Refreshes from the service only when it plays this playlist. The title is reread only when
     * trackTitleView is null, which playTrack and onStop force. While playing, the progress chain
     * is removed from both views and posted again on the time view, so duplicate chains never
     * build up.
     */
    private void updateNowPlayingUi() {
        final AudioService audioService = this.audioService;
        if (audioService == null || !isPlaybackActive())
            return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int pos = audioService.getPosition();
            if (pos != -1) {
                setTimeText(TimeFormatter.format(pos));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null) {
                if (seekBar != null)
                    seekBar.removeCallbacks(progressUpdater);
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is made visible: pause while this playlist is playing, and
     * play otherwise, including when the service plays another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playEnabled = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles toolbar actions. Items marked handled return true. The shuffle items, and the repeat
     * items when there is no playlist, also reach the superclass after running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        String action;
        boolean handled = false;
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                action = buildEventName();
                String label = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The share text comes from the service's now-playing text, unless it is empty or the
            // no_track string, plus the uri of a remote current item; the service is used even
            // when it plays another playlist. Without a track, buildShareText describes the
            // playlist's current item, and the station title is the last fallback.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = AppTitles.getTitle(this, stationId);
                    shareText = getString(R.string.listening_to, shareText);
                }

                Intent shareMsg = new Intent(Intent.ACTION_SEND);
                shareMsg.setType("text/plain");
                shareMsg.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareMsg);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, which can be a different
     * one, and stores its name as PLAYLIST_MODE for getShuffleMode. A null or empty message shows
     * no toast, as for the menu items.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final AudioService audioService = this.audioService;
        Playlist serverPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (serverPlaylist != null) {
            serverPlaylist.shuffleMode = shuffleMode;
        }

        // Update preferences
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to our playlist, and stores its name as
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        final AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update preferences
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preferences file that any component opening it by name shares. It differs from
     * getPreferences, whose file belongs to this activity and holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "net.mivorio.dev260045.app790958.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced onto the toolbar when visible. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistAdapter can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The keys match the reads in onCreate. The scroll offset is captured only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is keeping the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True for a non-null uri that differs from lastFailedUrl.
     */
    private boolean isNewHtml(String content) {
        return content != null && !content.equals(lastFailedUrl);
    }

    /**
     * Ends a fetch and shows its result, clearing the task state at once and posting the dialog
     * work to the main thread. With stream info, the title becomes the item title, a blank line
     * and the song title. The stream section then lists status, listeners, peak, maximum and
     * bitrate on separate lines. Without info only the title is shown, and artist, album and year
     * are blanked so their sections hide.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title = null;
                    String shoutcast;
                    // The check compares references, so only the very instance returned by
                    // ShoutcastInfo.empty() counts as empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        title = info.getSongTitle().length() > 0 ?
                                item.title + separator + separator + info.getSongTitle() :
                                item.title;
                        // A status of 0 reads as offline, and any other value as online.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners)
                                + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230578_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 keeps the controls' background. The icon color goes to applyToolbarColors,
     * where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(iconColor);
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and touches outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Takes ringtone types, not request codes: 1 ringtone, 2 notification, 4 alarm. Any other
     * value, 3 included, throws IllegalArgumentException, so the alarm request code 3 must become
     * 4 before it gets here.
     */
    private String getToneTypeName(int toneType) {
        int strId;
        switch (toneType) {
            case 4:
                strId = R.string.alarm_sound;
                break;
            case 2:
                strId = R.string.notification_sound;
                break;
            case 1:
                strId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }

        return getString(strId);
    }

    /**
     * Records the request, then asks for storage permission if it is missing, showing the
     * rationale first when the platform suggests it; the answer arrives in
     * onRequestPermissionsResult with the request code. With permission already granted, the tone
     * is set at once, and request code 3 becomes ringtone type 4.
     */
    private void setToneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio230578.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetToneService(trackIndex, 1);
                    break;
                case 2:
                    startSetToneService(trackIndex, 2);
                    break;
                case 3:
                    startSetToneService(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Writing system settings became a separate grant in API 23; earlier versions have it from
     * install time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request and, on OK, opens the system write-settings page for this package. The
     * outcome is checked in onActivityResult, and declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only a first grant result of PERMISSION_GRANTED starts the service, with the track taken
     * from pendingTrackIndex, stored before asking. The pending pair is cleared whatever the
     * outcome, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetToneService(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetToneService(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetToneService(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * resultCode is not consulted; access is checked again with canWriteSettings. When access is
     * granted, the stored request continues and may next ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setToneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission wasn't granted, so just clear out the pending stuff.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist and a valid item,
     * that the item is not a live stream, and, for type 1 (ringtone), that there is telephony.
     * Each failure shows its own toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void startSetToneService(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getToneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getToneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and kept afterwards.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Also records the text in statusText, which is saved in the bundle and reapplied by onCreate.
     * The view is looked up again whenever trackTitleView is null.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The playlist goes into the manager's static shared slot before the SAVE intent starts, so
     * the service can find it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.action.SAVE",
                null, this, Radio230578_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230578_playlist.json");
        Radio230578_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the files on disk and with the player off the main thread, and
     * reports whether the list needs redrawing. Manually cached items lose their flag if storage
     * is unavailable or the file is gone. Downloaded ones gain the flag if their file exists and
     * otherwise drop to NONE. With a service bound, it also starts allowed queued downloads, stops
     * play states on items not playing and marks the current item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio230578 activity;

        CacheSyncTask() {
            super();
            activity = Radio230578.this;
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean adapterChanged = false;
            if (playlist != null && audioCacheService != null) {
                // Get the current state of the online preferences
                boolean saveToCache = NetworkState.isStorageAvailable();
                boolean queueDownloads = NetworkState.isDownloadAllowed();

                AudioItem currentItem = null;
                if (audioService != null) {
                    // There's an audio service
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, comparing against AudioItem.empty()
                    // leaves every row marked as not current.
                    currentItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on every row, so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            // No reason to continue
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    // Resource is manually cached
                                    boolean manuallyCached = saveToCache &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!manuallyCached) {
                                        audioCacheService.setFlag(trackUrl, false);
                                        adapterChanged = true;
                                    }
                                } else {
                                    // Resource is streamed and cached
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached =
                                                saveToCache && activity.cacheFileExists(cacheItem.fileName);
                                        if (cached) {
                                            audioCacheService.setFlag(trackUrl, true);
                                        } else {
                                            audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        adapterChanged = true;
                                    }
                                }

                                // Check to see if we need to start or stop a download
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download starts only when downloads are allowed and the
                                // item is downloadable and not live.
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start the download if it's cacheable
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                    adapterChanged = true;
                                }
                            }

                            // If we're the playlist being played and this item is the current
                            // item, update its state according to the player's state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    adapterChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                    adapterChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            // No reason to continue
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            if (audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    // Resource is manually cached
                                    boolean manuallyCached = saveToCache &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!manuallyCached) {
                                        audioCacheService.setFlag(trackUrl, false);
                                        adapterChanged = true;
                                    }
                                } else {
                                    // Resource is streamed and cached
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached =
                                                saveToCache && activity.cacheFileExists(cacheItem.fileName);
                                        if (cached) {
                                            audioCacheService.setFlag(trackUrl, true);
                                        } else {
                                            audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        adapterChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            // The Boolean reaches onPostExecute, which redraws the list when something changed.
            return new Boolean(adapterChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean adapterChanged = (Boolean) result;
            if (!isCancelled() && adapterChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reads the player type preference and binds the player service with a START intent carrying
     * player type 3, unless a bind is already done or pending. It then registers the three local
     * receivers and refreshes the now-playing controls from any service reference kept from
     * before.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so the next onStart registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Cancels the cache sync, unbinds the player, unregisters the receivers, stops the progress
     * chain and the spinner, and drops the title view and seek bar so they are found again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Radio230578_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        // Clearing trackTitleView makes the next updateNowPlayingUi reread the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * For an expandable playlist, reacts to the manager's last status. EXPANDED expands again, and
     * SAVED reloads the file if it is under 24 hours (86,400,000 ms) old; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Radio230578_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);  // 24 hours
            }
        }
    }

    /**
     * Puts a playlist with this screen's name, id, shuffle mode and repeat OFF into the manager's
     * shared slot. It then asks the manager to fill it from the resource arrays and save it to the
     * playlist file. The result arrives as PLAYLIST_EXPANDED, which stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio230578_PlaylistManager.class);

        // Build the playlist handed to the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230578/radio_playlist_790958_260045_230578";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230578_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230578_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230578_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230578_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230578_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230578_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved file if it is not older than the given age; onCreate
     * passes 0 when track info is being restored. Success arrives as PLAYLIST_LOADED, and failure
     * as PLAYLIST_NOT_LOADED, which expands instead.
     */
    private void loadPlaylist(long notOlderThanMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.action.LOAD",
                null, this, Radio230578_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230578_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", notOlderThanMilliseconds);
        startService(intent);
    }

    /**
     * Applies player broadcasts to the controls, but ignores all of them unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive())
                return;

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                final int streamType = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name the enum lacks, and
                // NullPointerException for a missing one.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar and time, shows play, and stops the blinker with the
                    // time left visible. The title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused is the only state that starts the blinker; the others stop it and
                    // make the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the upcoming title and, through
                    // updatePlayPauseButtons(true), the pause button, and resets the position
                    // display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true); // So we get a pause button
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list, so the row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one is blanked when the service is
                // stopped and the title does not read no_track, so a stopped player keeps an empty
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && (statusText != null && !statusText.equals(
                            getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing we need to do
            } else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a missing message leaves the
                // title as it is.
                String text = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes playlists that the manager loads or expands and makes them current, and follows the
     * refresh spinner through the expand and error results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playlistIsCurrent is worked out against the old playlist before it is replaced. It
            // is true when the service has no playlist or one that isSamePlaylist matches.
            if ("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The saved playlist was loaded
                boolean playlistIsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio230578_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF on every load, and shuffle comes from the stored
                    // preference.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServiceState(playlist);

                    refreshPlaylistAdapter();

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    // Let the service know about our new playlist
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the display
                    updateNowPlayingUi();

                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Unable to load existing playlist
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // As on load, but without saving, because the expand request already asked the
                // manager to save afterwards.
                boolean playlistIsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio230578_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServiceState(playlist);

                    refreshPlaylistAdapter();

                    // Let the service know about our new playlist
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no shared playlist was available.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing we need to do
            } else if ("net.mivorio.dev260045.app790958.Radio230578.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING changes
                    // anything: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
