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
 * Acts as the click listener for the control buttons and, through the three this arguments in
 * refreshAdapter, as the item click and context menu listener of PlaylistAdapter, so row taps end
 * in onItemClick and row menus in onItemContextMenu and onContextItemSelected.
 */
public class Radio230694 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent named "material" can
     * be reached.
     */
    private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation under "StatusText", and the Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set only from the binder in playerConnection and cleared in onDestroy. It stays null until
     * the first bind completes, so each use checks it, and play, pause and stop presses before
     * then do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection once bound. While it is null, the cache actions in
     * onContextItemSelected fall back to startService intents sent to AudioCacheService, and
     * CacheSyncTask does no work.
     */
    private AudioCacheService cacheService;
    /**
     * Receivers are non-null exactly between registration in onStart and unregistration in onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the next refreshAdapter run or service connection plays row 0. onCreate sets it
     * false, and both consumers reset it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Starts at -1 and is filled in onCreate from AppTitles.getDefaultIndex; both share paths pass
     * it to AppTitles.getTitle for their fallback text.
     */
    int accentColor = -1;
    /**
     * Refresh action item, held only when onCreateOptionsMenu kept it because needRefreshAction
     * was true. While it is null, animation requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation so a running expansion
     * gets its spinner back.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches for the row context menu: onItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private CacheHelper serviceLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Background cache reconciliation task. onStop cancels and drops it, and its onPostExecute
     * checks isCancelled, so a cancelled run does not redraw the list.
     */
    private Radio230694.CacheSyncTask cacheTask;
    /**
     * True while the track info dialog (id 2) is up. It is set by the code that fills the fields
     * and cleared by the dialog's OK and cancel listeners. It is saved across recreation and, when
     * true at startup, makes onCreate load the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean ringtoneEnabled = false;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled before showDialog(2), read in
     * onPrepareDialog and saved in onSaveInstanceState, so a recreated activity redraws the same
     * text; trackInfoScrollY holds the scroll offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is shown. It is saved
     * as "GettingTrackInfo"; a non-null value at restore sets forceReload in onCreate and lets
     * onPrepareDialog restart the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running info loader, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; the loader callbacks set it back to null.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with live-stream URIs in isNewTrackHtml: a URI equal to it skips the network
     * lookup, and the dialog opens without stream details. Because it is volatile, a write on one
     * thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through Radio230694_PlaylistManager rather than straight from
     * resources. It decides saving in onStop and reloading in onRestart, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * Color for the control icons and texts. The start value stays until applyToolbarColor
     * receives a color or finds a toolbar theme; themedColor is the tint derived from it.
     */
    private int iconColor = -536870913;
    private int themedColor = -536870913;
    /**
     * Ringtone request waiting on a permission: the code is the menu group (1 to 3) and the index
     * is the playlist row. -1 in either means nothing is pending, and each path that finishes or
     * drops the request resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    // true while the current time is hidden during the paused blink
    private boolean blinkHidden = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it. Loader
     * callbacks use it to change dialogs and fields from that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runs the toggle below on the Blinker's schedule. Each run flips currentTimeView between
     * visible and invisible, and blinkHidden remembers which state it is in. It starts when the
     * service pauses on this playlist and stops on Preparing, Playing and Stopped, after which the
     * view is made visible again.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        public final void run() {
            if (Radio230694.this.currentTimeView != null) {
                if (Radio230694.this.blinkHidden) {
                    Radio230694.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio230694.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio230694.this.blinkHidden = !Radio230694.this.blinkHidden;
            }
        }
    });

    /**
     * Colors the play, pause and stop icons and the title and time texts. An argument of -1 means
     * the color is derived from the theme behind the toolbar_theme attribute; if there is no such
     * theme, the previous iconColor stays. Any other value is used as is. themedColor starts as
     * that color and becomes ThemeUtils.getTintColor of it when the theme exists. Views missing
     * from the layout are skipped.
     */
    private void applyToolbarColor(int newIconColor) {
        if (newIconColor == -1) {
            int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        } else {
            this.iconColor = newIconColor;
        }

        this.themedColor = this.iconColor;
        int styleResId1 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId1 != 0) {
            this.themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, styleResId1), this.iconColor);
        }

        ImageView playButtonIcon = (ImageView)this.findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.iconColor);
        }

        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.iconColor);
        }

        ImageView stopButtonIcon = (ImageView)this.findViewById(R.id.stop);
        if (stopButtonIcon != null) {
            stopButtonIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Receives toolbar colors from the base class. A primary color other than -1 repaints the
     * music controls background. The icon color goes to applyToolbarColor, where -1 again means
     * the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int iconColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(iconColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    /**
     * Shows a two-button message dialog. Both buttons share one listener, which tells them apart
     * by the which value. The cancel listener covers a cancelled dialog, which calls neither
     * button listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step for groups that need WRITE_SETTINGS: it stores the request, then offers to open
     * the system's manage-write-settings screen for this package. The result returns to
     * onActivityResult under request code 50, which continues with setRingtoneWithPermission if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch(which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE. -2 is BUTTON_NEGATIVE, and both it
                    // and any other value drop the pending request.
                    case -1:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                        Radio230694.this.startActivityForResult(intent, 50);
                        return;
                    case -2:
                        Radio230694.this.permissionRequestCode = -1;
                        Radio230694.this.pendingItemIndex = -1;
                        return;
                    default:
                        Radio230694.this.permissionRequestCode = -1;
                        Radio230694.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio230694.this.permissionRequestCode = -1;
                Radio230694.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Second step, after settings access: setRingtone needs WRITE_EXTERNAL_STORAGE first. The
     * group number also serves as the permission request code, so onRequestPermissionsResult gets
     * back 1, 2 or 3 and maps it the same way as here. If the permission is already granted
     * (checkSelfPermission returns 0, PERMISSION_GRANTED), the ringtone is set at once and the
     * pending request is cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int itemIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button sends the request; otherwise the system prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case -1:
                            // The code is read from the field, which holds the same group number
                            // as the parameter until a cancel clears it.
                            ActivityCompat.requestPermissions(Radio230694.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio230694.this.permissionRequestCode);
                            return;
                        case -2:
                            Radio230694.this.permissionRequestCode = -1;
                            Radio230694.this.pendingItemIndex = -1;
                            return;
                        default:
                            Radio230694.this.permissionRequestCode = -1;
                            Radio230694.this.pendingItemIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    Radio230694.this.permissionRequestCode = -1;
                    Radio230694.this.pendingItemIndex = -1;
                }
            });} else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Group 3 maps to type 4, the value getRingtoneTypeName treats as the alarm sound;
            // passing 3 on would make it throw. For example, alarm group 3 on row 5 calls
            // setRingtone(5, 4).
            switch(ringtoneType) {
                case 1:
                    this.setRingtone(itemIndex, 1);
                    break;
                case 2:
                    this.setRingtone(itemIndex, 2);
                    break;
                case 3:
                    this.setRingtone(itemIndex, 4);
            }

            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }


    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * playlist with the fixed name and id, the stored shuffle mode and repeat OFF is published
     * through setCurrentPlaylist before the intent starts. The extras carry the resource ids, the
     * JSON file name and a request to save after expanding. The result returns as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio230694_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230694/radio_playlist_790958_260045_230694";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id onCreate gives the playlist built from
        // resources.
        builder.id = this.getClass().getName();
        Playlist newPlaylist = builder.build();

        Radio230694_PlaylistManager.setCurrentPlaylist(newPlaylist);
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230694_track_files);
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230694_track_titles);
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230694_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230694_track_types);
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230694_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing a maximum age. Callers pass
     * 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer arrives as PLAYLIST_LOADED, which
     * installs the playlist, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.action.LOAD", null, this, Radio230694_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230694_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(playlistIntent);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and, when bound, to the service's playlist
     * object, which may be a different instance. It then stores the mode's name under
     * PLAYLIST_MODE. getPlaylistMode reads that preference first, so the choice outlives this
     * playlist. A null or empty message shows no toast, and commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Follows the same pattern for the repeat mode, except that the service gets it through
     * setRepeatMode and the name is stored under REPEAT_MODE. PlaylistManagerReceiver resets
     * playlists that arrive from the manager to repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Builds "title (album, artist, year)" with empty parts left out, then wraps it in
     * listening_to. For example, title "Song", album "Live" and year "1999" with no artist give
     * "Song (Live, 1999)". A year alone gives "Song (1999)". With no item, or one with neither
     * title nor uri, the result is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }

                        // From here on, title is reused as a scratch string holding the text built
                        // so far, still without its closing parenthesis.
                        title = nowPlaying;
                        if (hasYear) {
                            title = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        title = nowPlaying;
                        if (hasYear) {
                            title = nowPlaying + ", " + year;
                        }
                    } else {
                        title = nowPlaying;
                        if (hasYear) {
                            // A year alone needs no comma, so "Song (" becomes "Song (1999".
                            title = nowPlaying + year;
                        }
                    }

                    nowPlaying = title + ")";
                }

                title = nowPlaying;
                // Remote items also get their URI appended after a space; for example, "Song" with
                // URI u gives "Song u".
                if (item.isRemote()) {
                    title = nowPlaying;
                    if (nowPlaying.length() > 0) {
                        title = nowPlaying + " ";
                    }

                    title = title + item.uri;
                }

                nowPlaying = title;
            } else {
                // Without a title, the URI alone is used and nothing is appended.
                String filePath = item.uri;
                if (filePath != null) {
                    if (filePath.length() > 0) {
                        nowPlaying = item.uri;
                    }
                }
            }
        }

        return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Ignores null or empty messages. The Toast is created once with empty text, and afterwards
     * only its text is replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }

        }
    }

    /**
     * Refreshes the elapsed time once a second while the service plays. A position of -1 means
     * none is known: the seek bar gets -1 and the text shows 0:00. The runnable reposts itself on
     * the seek bar, or on currentTimeView when there is no seek bar, only while isPlaying holds,
     * so a pause or stop ends the loop on its own. updatePlaybackUi removes queued copies before
     * it starts the loop again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Radio230694.this.audioService != null) {
                if (Radio230694.this.seekBar != null) {
                    int currentPosition = Radio230694.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio230694.this.seekBar.setProgress(currentPosition);
                        Radio230694.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio230694.this.seekBar.setProgress(currentPosition);
                        Radio230694.this.setCurrentTimeText("0:00");
                    }

                    if (Radio230694.this.audioService.isPlaying()) {
                        Radio230694.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    isLiveRadio();
                    int currentPosition = Radio230694.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio230694.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio230694.this.setCurrentTimeText("0:00");
                    }

                    if (Radio230694.this.audioService.isPlaying()) {
                        Radio230694.this.currentTimeView.postDelayed(this, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Looks up the time view on first use; if the layout lacks it, the call does nothing.
     */
    private void setCurrentTimeText(String currentTimeStr) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeStr);
        }

    }

    /**
     * Stores the text in statusText before touching the view, so it is saved and restored even
     * when the view is absent. trackTitleView is looked up again after playTrack or onStop set it
     * to null.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Named preferences file for the shuffle and repeat modes. It is separate from
     * getPreferences(0), the activity-private file where savePlaybackState and refreshAdapter keep
     * the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", 0);
    }

    /**
     * Shuffle mode is resolved in this order: the PLAYLIST_MODE preference, then the current
     * playlist, then the bound service, then SEQUENTIAL. A stored string must name a ShuffleMode
     * constant, because Enum.valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Publishes the current playlist to the manager before sending SAVE, the mirror of how
     * PLAYLIST_LOADED reads it back. The manager answers with PLAYLIST_SAVED, which the receiver
     * accepts without acting.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.action.SAVE", null, this, Radio230694_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230694_playlist.json");
        Radio230694_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(playlistIntent);
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
     * playlist's playback state name and current index, into the activity-private preferences.
     * refreshAdapter scrolls back to listIndex. Nothing is saved before onCreate has created the
     * layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisPos == -1) {
                firstVisPos = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Replaces the refresh item's icon with the refresh_progress layout. Before the menu exists,
     * the request is only noted in startProgressWhenReady, and onCreateOptionsMenu calls back here
     * once it finds the item.
     */
    private void startRefreshAnimation() {
        boolean needToStart = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        } else {
            needToStart = true;
        }

        this.startProgressWhenReady = needToStart;
    }

    /**
     * Restores the plain refresh icon and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (android.view.View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Binds the playlist to the list: the first call creates the PlaylistAdapter with this
     * activity as its listeners, and later calls only swap in the playlist. It then scrolls to the
     * saved listIndex and settles automatic playback. That step needs both a playlist and a bound
     * service; without them, the flags wait for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this,this,this,this.playlist, R.layout.audio_list_row_radio230694));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean sameAsActive;
                // A launch-intent track has priority and is used up either way. It plays only if
                // the service is stopped, or paused on a different playlist. For example,
                // autoPlayTrack 2 with the service stopped plays row 2, then sets autoPlayTrack to
                // -1.
                if (this.autoPlayTrack >= 0) {
                    sameAsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads as stopped OR (paused AND not the
                    // same playlist); a service that is playing anything is left alone.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsActive) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayFirst) {
                        // With no request pending, the method ends here and leaves autoPlayFirst
                        // as it is.
                        return;
                    }
                    sameAsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsActive) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayFirst = false;
            }

        }
    }

    /**
     * Starts a row: it moves the playlist cursor, gives the playlist to the service and sends the
     * service's play action with TRACK_INDEX. The item comes from the adapter, so nothing happens
     * for a row the adapter does not return, or before the service is bound. If the service is not
     * yet bound, a bind is requested and onServiceConnected refreshes the UI; otherwise
     * updatePlaybackUi refreshes it now.
     */
    private void playTrack(int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(itemIndex);
        }

        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // playerType 3 is the same value this activity uses in every PLAYER_TYPE extra and
                // every assignment of this field.
                this.audioService.playerType = 3;
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", itemIndex);
                this.startService(intent);
                // Clearing the cached title view makes updatePlaybackUi fetch the service's
                // now-playing text again.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    this.bindService(intent, this.playerConnection, 1);
                } else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Redraws the controls from the service, but only when the service holds this playlist.
     * Without a loaded track, the time shows 0:00. While playing, the progress loop is restarted
     * on currentTimeView after any copy queued on either view is removed, so repeated calls do not
     * stack loops.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isServiceOnPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is set only when the cached view was cleared; otherwise the broadcasts
                // keep it up to date.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                String starttimeStr = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                this.setCurrentTimeText(starttimeStr);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    if (this.seekBar != null) {
                        this.seekBar.removeCallbacks(this.progressUpdater);
                    }
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * True only when both sides exist and the service's playlist is the activity's playlist
     * according to isSamePlaylist.
     */
    private boolean isServiceOnPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Last step of the ringtone flow. It needs external storage in the mounted state, a playlist
     * and a valid row. Live streams are refused with a toast, and so is the phone ringtone (type
     * 1) on devices without telephony. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneSupported() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a ringtone type to its display name: 1 is the ringtone, 2 the notification sound and 4
     * the alarm sound. Type 3 and any other value throw IllegalArgumentException, so callers must
     * turn alarm menu group 3 into 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        case 4:
            resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports phone type 0
     * (PHONE_TYPE_NONE); a missing manager counts as supported.
     */
    private boolean isPhoneSupported() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio230694_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Shows one of play and pause and hides the other. The playing flag is forced to false when
     * the service is not on this playlist, so playback of another playlist shows the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isServiceOnPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * On connection, the service object comes from the binder's reference and the UI is synced;
     * the blink starts if the service is paused on this playlist. The playlists are then
     * reconciled: a service with no playlist or an empty one receives the activity's. If the
     * service already holds the same playlist, the activity and the adapter take over its
     * instance, so its cursor and state are shown. A different non-empty playlist is left in
     * place.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio230694.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio230694.this.serviceBound = true;
            isLiveRadio();
            Radio230694.this.updatePlaybackUi();
            if (Radio230694.this.audioService != null && Radio230694.this.isServiceOnPlaylist() && Radio230694.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio230694.this.progressBlinker != null) {
                Radio230694.this.progressBlinker.start();
            }

            if (Radio230694.this.playlist != null && Radio230694.this.audioService != null) {
                Playlist servicePlaylist = Radio230694.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio230694.this.audioService.setPlaylist(Radio230694.this.playlist);
                    Radio230694.this.audioService.playerType = 3;
                    Radio230694.this.audioService.setAutoResume(usesAudioCache());
                } else if (Radio230694.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // Once the service's instance is adopted, a cursor move on either side is seen
                    // by both.
                    Radio230694.this.playlist = servicePlaylist;
                    Radio230694.this.audioService.playerType = 3;
                    Radio230694.this.audioService.setAutoResume(usesAudioCache());
                    usesAudioCache();
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio230694.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                usesAudioCache();
                // A track index from the launching intent wins over autoPlayFirst. As in
                // refreshAdapter it plays only when the service is stopped, or paused on another
                // playlist. Both are consumed, so a later rebind does not start playback again.
                if (Radio230694.this.autoPlayTrack >= 0) {
                    if (Radio230694.this.audioService.isStopped() || Radio230694.this.audioService.isPaused() && !Radio230694.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio230694.this.playTrack(Radio230694.this.autoPlayTrack);
                    }
                    Radio230694.this.autoPlayTrack = -1;
                    Radio230694.this.autoPlayFirst = false;
                } else if (Radio230694.this.autoPlayFirst) {
                    Radio230694.this.playTrack(0);
                    Radio230694.this.autoPlayFirst = false;
                }
            }

        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. serviceBindRequested stays set, so onStop still unbinds.
            Radio230694.this.serviceBound = false;
        }
    };
    /**
     * When bound, it points the cache service at the audio_cache.dat file and merges this
     * activity's Radio230694_cache.dat into it. On disconnection it clears the flag and
     * serviceLoader and leaves cacheService as it was.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio230694.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio230694.this.cacheBound = true;
            Radio230694.this.cacheService.changeCacheFile("audio_cache.dat");
            Radio230694.this.cacheService.mergeCacheFile("Radio230694_cache.dat");
            usesAudioCache();
        }

        public final void onServiceDisconnected(ComponentName name) {
            Radio230694.this.cacheBound = false;
            Radio230694.this.serviceLoader = null;
            usesAudioCache();
        }
    };
    /**
     * serviceBound is true while connected. serviceBindRequested is true from a bindService call
     * until onStop unbinds, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Display rotation recorded at creation; -1 before that.
     */
    private int displayRotation = -1;
    /**
     * Row to play once the service and playlist are ready, taken from the launch intent's
     * AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets up the screen and chooses where the playlist comes from. Restored state is read first,
     * because forceReload and showingTrackInfo choose the load age. If the manager is idle, an
     * expandable playlist is loaded asynchronously and any other playlist is built from resources
     * at once. If the manager is busy, no new request is sent; only the flags and the spinner are
     * set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean forceReload = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio230694_activity_title);
        // The controls come from a ViewStub inflated with radio_controls. setInflatedId(-1)
        // (View.NO_ID) lets the inflated root keep the id from its own layout.
        ViewStub musicCntrls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicCntrls != null) {
            musicCntrls.setLayoutResource(R.layout.radio_controls);
            musicCntrls.setInflatedId(-1);
            View musicCntrlsView = musicCntrls.inflate();
            if (musicCntrlsView == null) {
                musicCntrls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; missing buttons are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        } if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        } if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        } if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used without a null check here, in
        // playTrack and in the receivers.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppTitles.getDefaultIndex(this);
        }

        // These fields get values only from restored state; a fresh launch leaves them at their
        // defaults.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup cut off by recreation forces a maximum age of zero below, as an open info
            // dialog does.
            forceReload = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read only on a fresh launch, so a rotation does not start the same track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        if (!Radio230694_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230694_track_types, R.array.Radio230694_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // For example, a fresh start with no dialog gives a maximum age of 86400000 ms
                // (one day), while a restore with the info dialog open or a lookup pending gives
                // 0.
                this.loadPlaylist(!this.showingTrackInfo && !forceReload ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with the same name and id that expandPlaylist uses, and is bound at
                // once. Autoplay waits for the service connection, because audioService is still
                // null here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230694/radio_playlist_790958_260045_230694";
                builder = builder.fromResources(this, R.array.Radio230694_track_files, R.array.Radio230694_track_titles, R.array.Radio230694_track_descriptions, R.array.Radio230694_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // A manager job is already running. On a fresh start, the flags are recomputed; after
            // recreation, the restored ones stay. The spinner restarts only for an expansion.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230694_track_types, R.array.Radio230694_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio230694_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change the music
        // volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the icon color from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds AudioService with its START action and BIND_AUTO_CREATE (flag 1), unless a bind is
     * already active or pending. It then registers the three local receivers: playback updates,
     * ringtone results and playlist manager results. Last, it calls updatePlaybackUi, which does
     * nothing until the service is connected and on this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent bindIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            this.bindService(bindIntent, this.playerConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state each time the screen is paused, and clears the
     * retained-configuration mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache syncing, unbinds, unregisters the receivers, stops the progress
     * loop and drops the cached views so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio230694_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds when bound or when a bind is still pending. The reset flags let the next onStart
        // bind again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels any info lookup and stops the blink before the base class tears down. audioService
     * is dropped, so callbacks that still arrive find null.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        this.trackInfoItem = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The keys here must match those read in onCreate, including the spelling "LastBad7Html". The
     * scroll offset is written only while the info dialog shows; otherwise onCreate reads the
     * default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background with an expandable playlist, the manager's status decides the
     * refresh: after an expansion the list is expanded again, and after a save it is reloaded with
     * a one-day maximum age. Other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230694_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is keeping this instance's data; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * When enabled, share is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS); otherwise it is
     * removed. The refresh item is kept and stored only when needRefreshAction holds, and a
     * spinner asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(2);
                if (mi != null) {
                    mi.setShowAsAction(2);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else { this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled records whether this method used the item; false passes it on to the base class too.
     * The shuffle items change the mode and still return false, and the repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newRepeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can scroll
                // back to it.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // The share text comes from the service's now-playing text unless that is empty or the
            // no_track string, and the URI of a remote current item is appended after a space.
            // Without a loaded track, the playlist's current item is formatted instead. If both
            // give nothing, listening_to is used with the app title from AppTitles.getTitle.
            case R.id.share: {
                String msg = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg = this.formatNowPlaying(this.playlist.getCurrentItem());
                }

                String shareText = msg.length() == 0 ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.accentColor)) : msg;
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(newMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(newMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The menu item id carries the playlist row and the group id carries the action, as set in
     * onItemContextMenu; id -1 goes to the base class. A known group that breaks without acting
     * still returns true at the end, while unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            int group = item.getGroupId();
            switch (group) {
                // Groups 1 to 3 check the settings permission first and the storage permission
                // second. They return true even though the ringtone may be set later, from a
                // permission callback.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }

                        return true;
                    }
                    break;
                // Shares one row's formatted text, falling back to the app title; a missing
                // playlist or row shows an error toast instead.
                case 4:
                    if (this.shareEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(index);
                            if (item1 != null) {
                                String msg = this.formatNowPlaying(item1);
                                if (msg.length() == 0) {
                                    msg = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.accentColor));
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                // Stores the row and shows the progress dialog; onPrepareDialog for id 3 then
                // starts the matching loader.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            this.trackInfoItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play: builds a PLAY intent for this row and playlist and wraps it
                // in a PendingIntent that goes to the cache service as its autoplay intent,
                // together with a PendingIntent that reloads the playlist. Each PendingIntent gets
                // its own RequestCodes.next() code, so one does not replace the other. Live
                // streams and items that cannot be downloaded are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String pendingTitle = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230694_PlaylistManager.getActionPrefix());
                            if (pendingTitle != null && !pendingTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", pendingTitle);
                            }

                            Intent loadIntent = Radio230694_PlaylistManager.createLoadIntent(this, "Radio230694_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Download only: uses the bound cache service, or sends a DOWNLOAD intent with
                // AUTOPLAY false when it is not bound.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it, the group falls through to
                // the final return true.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups play the row, as a tap does.
                case 14:
                case 15:
                    this.playTrack(index);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current track of the service's
                // playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // Resets the saved position: the service's own position as well when the row is
                // its current track, and the cache value for the row's URI when the cache is
                // bound. The list is redrawn only if something changed and the adapter exists.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.resetPosition();
                            if (this.cacheService != null) {
                                this.cacheService.setValue(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setValue(this.playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS grant, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Return from the write-settings screen (code 50). If access was granted, the stored request
     * moves on to the storage permission step; otherwise it is dropped. Every result still goes to
     * the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu groups set in setRingtoneWithPermission, and 3 maps to
     * ringtone type 4. A grant (result 0, PERMISSION_GRANTED) sets the ringtone for the stored
     * row; a denial or an empty result does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Fills the dialog fields from a stream lookup result and replaces the progress dialog with
     * the info dialog. The work is posted to handler, so it runs on that thread even when called
     * from a loader. A null info, or the ShoutcastInfo.empty() instance compared by reference,
     * gives only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Radio230694.this.removeDialog(3);
                    String shoutcast = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String EOL = System.getProperty("line.separator");
                        // With a song title, the heading becomes the item title, a blank line,
                        // then the song title; for example, "Radio" and "Song" give "Radio", two
                        // line separators, "Song".
                        Radio230694.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + EOL + EOL + info.getSongTitle() : item.title;
                        // One line each for online or offline (status 0 is offline), current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = Radio230694.this.getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + EOL + Radio230694.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL + Radio230694.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL + Radio230694.this.getString(R.string.metadata_max_listeners, info.maxListeners) + EOL + Radio230694.this.getString(R.string.metadata_bitrate, info.bitrate);
                        Radio230694.this.trackInfoArtist = "";
                        Radio230694.this.trackInfoAlbum = "";
                        Radio230694.this.trackInfoYear = "";
                    } else {
                        Radio230694.this.trackInfoTitle = item.title;
                        Radio230694.this.trackInfoArtist = "";
                        Radio230694.this.trackInfoAlbum = "";
                        Radio230694.this.trackInfoYear = "";
                    }

                    Radio230694.this.trackInfoShoutcast = shoutcast;
                    Radio230694.this.trackInfoDescription = item.description;
                    Radio230694.this.trackInfoScrollY = 0;
                    Radio230694.this.showingTrackInfo = true;
                    Radio230694.this.showDialog(2);
                    Radio230694.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs. Id 2 is the info dialog, whose view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate progress dialog shown
     * during lookups; each lookup ends with removeDialog(3), so the next showDialog(3) creates it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio230694.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio230694.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running loader and forgets its item;
                // with no loader running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio230694.this.trackInfoLoader != null) {
                            Radio230694.this.trackInfoLoader.cancel(true);
                            Radio230694.this.trackInfoLoader = null;
                            Radio230694.this.trackInfoItem = null;
                            Radio230694.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2, it copies the stored fields into the
     * view, falling back to track_has_no_title for the title. For id 3, it starts the lookup for
     * trackInfoItem, so a progress dialog shown again after recreation restarts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String nowPlaying;
        TextView tv;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View v;
                TextView tv1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tv1 != null) {
                    nowPlaying = this.getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        nowPlaying = this.trackInfoTitle;
                    }

                    tv1.setText(nowPlaying);
                }
                View v1 = this.trackInfoView.findViewById(R.id.artist_heading);
                v = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a line and a text. All three are shown together when
                // the field has text and hidden together otherwise, and the album, year, stream
                // and description sections below follow the same rule.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v1 = this.trackInfoView.findViewById(R.id.album_heading);
                v = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v1 = this.trackInfoView.findViewById(R.id.year_heading);
                v = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                v = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v1 = this.trackInfoView.findViewById(R.id.description_heading);
                v = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable that runs after this
                        // method returns and the new text is in the view, so a restored dialog
                        // goes back to its scroll position.
                        final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                public final void run() {
                                    sv.scrollTo(0, Radio230694.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            if (this.trackInfoItem != null) {
                final AudioItem item = this.trackInfoItem;
                // Live streams use StreamInfoTask2 with Radio230694_TrackInfoResultListener,
                // unless the URI equals lastBadHtml; in that case the dialog opens without stream
                // details.
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask2.ResultListener callback2 = new Radio230694_TrackInfoResultListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback2);
                        this.trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // Shared callback for asset and stream lookups. It clears the loader state,
                    // then, on the handler's thread, closes the progress dialog and shows the info
                    // dialog. A missing or empty title falls back to the item's title, and a null
                    // info blanks the artist, album and year.
                    LoadCallback callback = new LoadCallback() {
                        public final void onLoaded(final TrackInfo info) {
                            Radio230694.this.trackInfoLoader = null;
                            Radio230694.this.trackInfoItem = null;
                            if (Radio230694.this.handler != null) {
                                Radio230694.this.handler.post(new Runnable() {
                                    public final void run() {
                                        Radio230694.this.removeDialog(3);
                                        Radio230694.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        Radio230694.this.trackInfoArtist = info != null ? info.artist : "";
                                        Radio230694.this.trackInfoAlbum = info != null ? info.album : "";
                                        Radio230694.this.trackInfoYear = info != null ? info.year : "";
                                        Radio230694.this.trackInfoShoutcast = "";
                                        Radio230694.this.trackInfoDescription = item.description;
                                        Radio230694.this.trackInfoScrollY = 0;
                                        Radio230694.this.showingTrackInfo = true;
                                        Radio230694.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoLoader = assetTask;

                        try {
                            String path = item.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder "audio"
                            // and URI "a.mp3" open "audio/a.mp3". An empty folder leaves the URI
                            // unchanged.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // An asset that cannot be opened still gets a dialog, built from the
                            // item's title and description alone.
                            ex.printStackTrace();
                            this.trackInfoLoader = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        Radio230694.this.removeDialog(3);
                                        Radio230694.this.trackInfoTitle = item.title;
                                        Radio230694.this.trackInfoArtist = "";
                                        Radio230694.this.trackInfoAlbum = "";
                                        Radio230694.this.trackInfoYear = "";
                                        Radio230694.this.trackInfoShoutcast = "";
                                        Radio230694.this.trackInfoDescription = item.description;
                                        Radio230694.this.trackInfoScrollY = 0;
                                        Radio230694.this.showingTrackInfo = true;
                                        Radio230694.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items are read from their URI by StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        Radio230694.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative indexes are ignored; any other index plays the row, as menu groups 14 and 15 do.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu only for a valid row. Each entry uses the action as its group and the
     * row as its id, the encoding that onContextItemSelected reads. Track info appears only when
     * the item exists, and the ringtone entry needs telephony as well as its switch.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isPhoneSupported()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receiver for cache service broadcasts; it calls usesAudioCache for each one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Dispatches the control buttons. Play gives the activity's playlist to the service and starts
     * its current index, or 0 without a playlist. Prev and next go to the service when it is on
     * this playlist; otherwise they move the playlist cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isServiceOnPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServiceOnPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode rather than
                // the playlist field, so a stored preference decides.
                Playlist.ShuffleMode newMode = this.getPlaylistMode();
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode newMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (newMode) {
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(newMode, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(newMode, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(newMode, this.getString(R.string.repeating_all_songs));
                }
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED install the manager's current playlist with
     * repeat OFF and the stored shuffle mode, sync it into the service and rebind the list; LOADED
     * also saves it back. NOT_LOADED starts an expansion, SAVED needs nothing, and ERROR stops the
     * spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist.RepeatMode newMode;
            Playlist.ShuffleMode newShuffleMode;
            Playlist tempPlaylist;
            if ("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it asks whether the service had no
                // playlist or the old one; only in that case is the new playlist pushed again
                // after syncing.
                samePlaylist = Radio230694.this.audioService != null && (Radio230694.this.audioService.getPlaylist() == null || Radio230694.this.audioService.getPlaylist().isSamePlaylist(Radio230694.this.playlist));

                newMode = Playlist.RepeatMode.OFF;
                newShuffleMode = Radio230694.this.getPlaylistMode();
                tempPlaylist = Radio230694_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Radio230694.this.playlist = tempPlaylist;
                    Radio230694.this.playlist.repeatMode = newMode;
                    Radio230694.this.playlist.shuffleMode = newShuffleMode;
                    Radio230694.this.syncServicePlaylist(Radio230694.this.playlist);
                    Radio230694.this.refreshAdapter();
                    Radio230694.this.savePlaylist();
                    if (samePlaylist) {
                        Radio230694.this.audioService.setPlaylist(Radio230694.this.playlist);
                        Radio230694.this.audioService.playerType = 3;
                    }

                    isPodcast();
                    isLiveRadio();
                    Radio230694.this.updatePlaybackUi();
                    // If the service is paused on the new playlist, the time blink starts, as it
                    // does on connection.
                    if (Radio230694.this.audioService != null && Radio230694.this.isServiceOnPlaylist() && Radio230694.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio230694.this.progressBlinker != null) {
                        Radio230694.this.progressBlinker.start();
                    }
                    usesAudioCache();
                }
            } else {
                if ("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Radio230694.this.expandPlaylist();
                    return;
                }

                if ("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    samePlaylist = Radio230694.this.audioService != null && (Radio230694.this.audioService.getPlaylist() == null || Radio230694.this.audioService.getPlaylist().isSamePlaylist(Radio230694.this.playlist));

                    newMode = Playlist.RepeatMode.OFF;
                    newShuffleMode = Radio230694.this.getPlaylistMode();
                    tempPlaylist = Radio230694_PlaylistManager.getCurrentPlaylist();
                    if (tempPlaylist != null) {
                        Radio230694.this.playlist = tempPlaylist;
                        Radio230694.this.playlist.repeatMode = newMode;
                        Radio230694.this.playlist.shuffleMode = newShuffleMode;
                        Radio230694.this.syncServicePlaylist(Radio230694.this.playlist);
                        Radio230694.this.refreshAdapter();
                        if (samePlaylist) {
                            Radio230694.this.audioService.setPlaylist(Radio230694.this.playlist);
                            Radio230694.this.audioService.playerType = 3;
                        }
                        usesAudioCache();
                    }

                    // Stopped even when the manager had no playlist to give, which ends the
                    // animation started by expandPlaylist.
                    Radio230694.this.stopRefreshAnimation();
                } else if (!"net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("net.mivorio.dev260045.app790958.Radio230694.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusStr = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                        if (statusStr != null) {
                            // The STATUS extra must name a PlaylistStatus constant, because
                            // valueOf throws otherwise.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    Radio230694.this.stopRefreshAnimation();
                                    break;
                                case ERROR_LOADING:
                                case ERROR_SAVING:
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign this.playlist = newPlaylist first, so this compares the service's
                // playlist with the new one; when they are equal, the cursor is left alone.
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    // If the service holds a different playlist, it keeps that playlist untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if the item at that index is still the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item, then by URI. For example, index 3 pointing at a track the
                    // service no longer plays, with the playing track at index 5 of the new list,
                    // gives 5.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
                        AudioItem mediaItem = this.audioService.getCurrentItem();
                        if (mediaItem != null) {
                            playlistIndex = newPlaylist.indexOf(mediaItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOf(mediaItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's cursor as it was.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The new playlist takes over the service's playback state, which the rows then
                // show.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound and the named file exists at the path it gives;
     * null or empty names give false.
     */
    private boolean isCacheFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getPath(fileName)).exists();
    }

    /**
     * Fixed answers for this screen: not a podcast, live radio, shows now-playing text and does
     * not use the audio cache. usesAudioCache feeds setAutoResume on service connection, so
     * auto-resume is set to false there.
     */
    private static boolean isPodcast() {
        return false;
    }

    private static boolean isLiveRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean usesAudioCache() {
        return false;
    }

    /**
     * Reconciles cache records with the playlist off the main thread and returns Boolean true when
     * a record changed; onPostExecute then redraws the rows. It reads the outer playlist,
     * cacheService and audioService fields directly and stops between rows once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // online holds NetworkState.isStorageAvailable() and gates every file check;
                // downloadingAllowed gates the start of queued downloads.
                boolean online = NetworkState.isStorageAvailable();
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentAudio = onPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();

                    for(int j = 0; j < len && !this.isCancelled(); ++j) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudio);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                boolean cacheAvailable;
                                // A row flagged as cached keeps the flag only while storage is
                                // available and its file exists. A DOWNLOADED row gets the flag
                                // when its file is present and falls back to NONE otherwise;
                                // either result counts as a change.
                                if (cacheItem.cached) {
                                    cacheAvailable = online && isCacheFilePresent(cacheItem.fileName);
                                    if (!cacheAvailable) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheAvailable = online && isCacheFilePresent(cacheItem.fileName);
                                    if (cacheAvailable) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading when downloads are allowed, except
                                // live streams and items that cannot be downloaded. Rows still
                                // marked PLAYING or STREAMING that are not the service's current
                                // item become STOPPED.
                                if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!onPlaylist || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused, and keeps its state when stopped.
                            if (onPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setState(uri, newState);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and play states stay as they
                    // are.
                    int len = playlist.size();
                    changed = false;

                    for(int j = 0; j < len && !this.isCancelled(); ++j) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                boolean cacheAvailable;
                                if (cacheItem.cached) {
                                    cacheAvailable = online && isCacheFilePresent(cacheItem.fileName);
                                    if (!cacheAvailable) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheAvailable = online && isCacheFilePresent(cacheItem.fileName);
                                    if (cacheAvailable) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Redraws only for a task that was not cancelled and reported a change, and only when the
         * list and its adapter exist.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && recyclerView != null) {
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
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies AudioService broadcasts, but only while the service is on this playlist; otherwise
     * each broadcast is ignored. State changes end with a redraw of all rows, position updates
     * refresh the time, now-playing text goes to the title, and an error message replaces the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio230694.this.isServiceOnPlaylist()) {
                if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name, since Enum.valueOf throws
                    // for null or an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch(state) {
                        // Preparing already shows the pause button and a zeroed time, and it stops
                        // the blink.
                        case Preparing:
                            if (Radio230694.this.audioService != null) {
                                Radio230694.this.setTrackTitle(Radio230694.this.audioService.getNowPlayingText());
                            }
                            Radio230694.this.updatePlayPauseButtons(true);
                            if (Radio230694.this.progressBlinker != null && Radio230694.this.currentTimeView != null) {
                                Radio230694.this.progressBlinker.stop();
                                Radio230694.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio230694.this.seekBar != null) {
                                Radio230694.this.seekBar.setProgress(0);
                            }

                            Radio230694.this.setCurrentTimeText("0:00");
                            break;
                        // The seek bar is looked up here because onStop dropped it. The title is
                        // blanked unless it already shows no_track.
                        case Stopped:
                            if (Radio230694.this.seekBar == null) {
                                Radio230694.this.seekBar = (SeekBar)Radio230694.this.findViewById(R.id.seekbar);
                            }

                            if (Radio230694.this.seekBar != null) {
                                Radio230694.this.seekBar.setProgress(0);
                            }

                            Radio230694.this.setCurrentTimeText("0:00");
                            Radio230694.this.updatePlayPauseButtons(false);
                            if (Radio230694.this.progressBlinker != null && Radio230694.this.currentTimeView != null) {
                                Radio230694.this.progressBlinker.stop();
                                Radio230694.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio230694.this.statusText != null && !Radio230694.this.statusText.equals(Radio230694.this.getString(R.string.no_track))) {
                                Radio230694.this.setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi restarts the once-a-second progress loop, and the blink
                        // stops with the time made visible.
                        case Playing:
                            isPodcast();
                            isLiveRadio();
                            Radio230694.this.updatePlaybackUi();
                            Radio230694.this.updatePlayPauseButtons(true);
                            if (Radio230694.this.progressBlinker != null && Radio230694.this.currentTimeView != null) {
                                Radio230694.this.progressBlinker.stop();
                                Radio230694.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the time blink, leaving the last
                        // position on screen.
                        case Paused:
                            Radio230694.this.updatePlayPauseButtons(false);
                            if (Radio230694.this.progressBlinker != null) {
                                Radio230694.this.progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Radio230694.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                    int currentPosition;
                    if (Radio230694.this.seekBar != null) {
                        // The position comes from the SEEK_POSITION extra, or 0 when it is absent,
                        // and is formatted by TimeFormatter.
                        currentPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                        Radio230694.this.seekBar.setProgress(currentPosition);
                        Radio230694.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        isLiveRadio();
                        currentPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                        Radio230694.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else {
                    String statusStr;
                    if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        showsNowPlayingText();
                        statusStr = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no_track string. When the service is stopped and
                        // the title is something other than no_track, the new text is replaced by
                        // an empty string, so a stopped player shows a blank title.
                        if (statusStr == null || statusStr.length() == 0) {
                            statusStr = Radio230694.this.getString(R.string.no_track);
                        } else if (Radio230694.this.audioService != null && Radio230694.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio230694.this.statusText != null && !Radio230694.this.statusText.equals(Radio230694.this.getString(R.string.no_track))) {
                            statusStr = "";
                        }

                        Radio230694.this.setTrackTitle(statusStr);
                    } else if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {
                        // TRACK_CHANGED takes no action here; an ERROR message, when present,
                        // replaces the title.
                        if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                            statusStr = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                            if (statusStr != null) {
                                Radio230694.this.setTrackTitle(statusStr);
                            }
                        }
                    }
                }
            }
        }
    }
}
