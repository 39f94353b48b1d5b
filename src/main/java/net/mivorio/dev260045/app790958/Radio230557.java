/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, sending it
 * intents and hearing back through local broadcasts. The playlist is either built directly from
 * string-array resources or loaded, expanded and saved by Radio230557_PlaylistManager, whose
 * broadcasts swap in the new list and hand it to the service. Lifecycle order matters: onStart
 * binds the service and registers the receivers, onPause stores the list position and playback
 * state, and onStop saves the playlist, unbinds and unregisters. Context-menu actions lead to
 * track-info dialogs, sharing, cache operations and setting a sound, the last passing through
 * write-settings and storage permission steps that carry the chosen position in
 * pendingRequestType. Shuffle and repeat choices are written to this playlist, the service and
 * shared preferences.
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

import net.mivorio.dev260045.app790958.AudioService.PlaybackState;
import net.mivorio.dev260045.app790958.CacheItem.CacheState;
import net.mivorio.dev260045.app790958.Playlist.AdvanceReason;
import net.mivorio.dev260045.app790958.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app790958.Playlist.PlaylistSource;
import net.mivorio.dev260045.app790958.Playlist.RepeatMode;
import net.mivorio.dev260045.app790958.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * One instance takes all user input for the screen: it is the click listener for the play, pause
 * and stop buttons, and refreshAdapter passes it to PlaylistAdapter as both the item-click
 * listener and the context-menu listener.
 */
public class Radio230557
        extends MivorioActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    
    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so broadcasts reach them only while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
                                                                    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen opened by requestSettingsPermission comes back with code
        // 50. If the permission was granted and a request is still pending, the ringtone,
        // notification or alarm request goes on to the storage permission step with the saved code
        // and position; if it was refused, the request is forgotten. Every code also goes on to
        // the superclass.
        switch (requestCode) {
            case REQUEST_CODE_CHECK_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    //  Ask for external storage permission if needed:
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    // Clearing both values makes the next permission result or dialog see no
                    // pending request, so the abandoned sound choice cannot be applied later.
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        // Only the ids listed here act; a click from any other view falls through with no effect.
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The service receives this activity's playlist before the play intent. The
                    // playlist's current index goes as TRACK_INDEX, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    // Pause and stop go to the service whatever playlist it holds. Prev and next,
                    // by contrast, reach the service only when it holds this playlist.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.prev: {
                // When the service holds this playlist, the service moves the track. Otherwise
                // only the local current index moves and the list is redrawn to show it, and
                // playback does not start.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // The local step forward is marked MANUAL. Like prev, it only redraws the list
                    // and starts nothing.
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Only SEQUENTIAL switches to SHUFFLE; any other value returned by getPlaybackMode
                // switches back to SEQUENTIAL. Each switch shows its toast.
                ShuffleMode mode = getPlaybackMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or
                // repeat mode counts as OFF, so the first press selects ONE_TRACK.
                RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Item ids are playlist positions set in onItemContextMenu. Group ids select the action: 1 to
     * 3 set a sound, 4 shares, and the SubId_ groups act on playback or the cache. Id -1 is passed
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case SubId_Audio_TrackInfo: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item and showing the progress dialog is all that happens
                            // here. onPrepareDialog for DIALOG_GETTING_TRACK_INFO then starts the
                            // fetch for pendingTrackItem, and fetchTrackInfo later swaps the
                            // progress dialog for the info dialog.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Group ids 1, 2 and 3 must stay in step with onItemContextMenu. The position
                // travels as the pending request type until a permission result arrives.
                case 1:
                    // With write-settings access already held, the flow goes straight to the
                    // storage permission check. Otherwise the settings dialog runs first, and
                    // onActivityResult resumes the flow. When the sound type is not allowed, break
                    // leads to the same true result with no action taken.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_CODE_CHECK_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_CHECK_RINGTONE_PERMISSION, itemId);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_CODE_CHECK_NOTIFICATION_PERMISSION, itemId);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_CHECK_NOTIFICATION_PERMISSION, itemId);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_CODE_CHECK_ALARM_PERMISSION, itemId);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_CHECK_ALARM_PERMISSION, itemId);
                        }
                        return true;
                    }
                    break;

                // Shares the item's description as plain text. When describeItem returns an empty
                // string, a listening_to message built from the app title is used instead. A
                // missing playlist or item shows a toast, and because intent then stays null,
                // nothing is started.
                case 4: {
                    if (shareAllowed) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                //  Describe the item:
                                String text = describeItem(audioItem);
                                String title;
                                if (text.length() == 0) {
                                    title = AppTitles.getTitle(this, accentColor);
                                    text = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Groups other than 1 to 4 are resolved here. A group not listed below goes to the
                // superclass.
                default:
                    switch(item.getGroupId()) {
                        case SubId_Audio_CacheTrack:
                        {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                // Only downloadable items that are not live streams are cached. A
                                // bound cache service is called directly. Without one, a DOWNLOAD
                                // intent with AUTOPLAY false starts AudioCacheService to do the
                                // work. Every path through this case still reports the item as
                                // handled.
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                        return true;
                                    }
                                    intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        }
                        case SubId_Audio_DeleteCachedFile:
                        {
                            // Calls cancelDownload for the item's URI only when the cache service
                            // is bound. Without a binding, nothing is sent and the item is still
                            // consumed.
                            if (this.playlist != null && audioCacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            return true;
                        }
                        case SubId_Audio_RemoveCacheEntry:
                        {
                            // Follows the same pattern as caching: deleteItem is called on a bound
                            // service, and otherwise a DELETE intent starts the service with the
                            // item's URI.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteItem(audioItem.uri);
                                        return true;
                                    }
                                    intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        }
                        case SubId_Audio_StreamTrack:
                        {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Builds a play intent for the chosen position, wrapped in a
                                    // PendingIntent that goes to the cache service as its autoplay
                                    // intent, along with a second PendingIntent that loads the
                                    // playlist file. With flags of 0, an existing PendingIntent
                                    // that matches apart from extras and has the same request code
                                    // is reused with its old extras. That is why each of the two
                                    // takes its code from RequestCodes.next().
                                    int requestCode = RequestCodes.next();
                                    Playlist playlist = this.playlist;
                                    String trackName = audioItem.title;
                                    Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230557_PlaylistManager.getPrefix());
                                    if (trackName != null && !trackName.isEmpty()) {
                                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", trackName);
                                    }
                                    Intent downloadIntent = Radio230557_PlaylistManager.createLoadIntent(this, "Radio230557_playlist.json");
                                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), downloadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    // Here break leaves the inner switch rather than returning, so
                                    // the shared analytics calls below run before true is
                                    // returned.
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                            break;
                                        }
                                        Intent streamIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        streamIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                                        streamIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                        streamIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(streamIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        }
                        case SubId_Audio_PauseTrack:
                        {
                            // Pauses only when the service holds this playlist and the chosen row
                            // is its current track, switching auto-resume off first. Any other row
                            // is consumed with no action.
                            if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;
                        }
                        case SubId_Audio_PlayTrack:
                        case 15:
                        {
                            // Group SubId_Audio_PlayTrack and group 15 both start the chosen track
                            // through playTrack, then break to the shared analytics calls.
                            playTrack(itemId);
                            break;
                        }
                        case SubId_Audio_StopTrack:
                        {
                            if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;
                        }
                        case SubId_Audio_RefreshTrackCacheState:
                        {
                            // For the service's current track, the service position is reset and
                            // the cache value is set to 0. For other rows only the cache value is
                            // reset; without a cache service nothing changes, so the list is not
                            // redrawn.
                            boolean updateCacheDisplay = true;
                            if (audioService != null && this.playlist != null) {
                                if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoResume(false);
                                    audioService.resetPosition();
                                    if (audioCacheService != null) {
                                        audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                                    } else {
                                        updateCacheDisplay = false;
                                    }
                                }
                                if (updateCacheDisplay) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        }
                        default:
                            return super.onContextItemSelected(item);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230557_activity_title);
        
        //  Init audio controls:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub may be missing from the layout. When it is present, it is replaced by
        // radio_controls and hidden if inflation returns nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1); //  This prevents a new view ID from being generated.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Each button is looked up only if it is not already known, then wired to onClick. A
        // layout without one of the buttons just leaves it unregistered.
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // data-set changes need not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean autoplay = false;
        // -1 marks an unset value. A default then comes from AppTitles.getDefaultIndex, and this
        // value is later passed to AppTitles.getTitle for share text.
        if (accentColor == -1) {
            accentColor = AppTitles.getDefaultIndex(this);
        }
        
        // Reads back what onSaveInstanceState wrote, under the same keys. A saved pendingTrackItem
        // means a track-info fetch was in progress. The autoplay flag records only that fact, and
        // it later forces a zero-age playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            autoplay = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Passing the restored title through setTrackTitle shows it in the controls straight
            // away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //  See if we're supposed to autoplay something:
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start; after recreation, autoPlayTrack
        // keeps -1. The requested track plays from audioConnection or refreshAdapter, whichever
        // first finds the service bound and the playlist present.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable track list is loaded from the saved
        // file, and a fixed list is built straight from the string arrays and shown at once. When
        // a load or expansion is under way, its broadcast delivers the playlist instead.
        if (!Radio230557_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230557_track_types, R.array.Radio230557_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                //  Load the playlist:
                boolean shortTimeout = (showingTrackInfo || autoplay);
                // The timeout is 0 when the info dialog was showing or its fetch was saved.
                // Otherwise it is 24 * 60 * 60000 = 86,400,000 ms. It is sent to the manager as
                // MAX_AGE_MILLISECS.
                long timeout = (shortTimeout)? 0 : 24 * 60 * 60000; //  One day
                loadPlaylist(timeout);
            } else {
                //  Load the static playlist data:
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // The name and the class-name id are the same values that expandPlaylist sets, so
                // a list from either path carries the same identity.
                builder.name = "Radio230557/radio_playlist_790958_260045_230557";
                builder = builder.fromResources(this, R.array.Radio230557_track_files, R.array.Radio230557_track_titles, R.array.Radio230557_track_descriptions, R.array.Radio230557_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = RepeatMode.OFF;
                String className = getClass().getName();
                builder.id = className;
                playlist = builder.build();
                
                refreshAdapter();
            }
        } else {
            //  The playlist is currently loading or expanding; update the refresh button:
            if (savedInstanceState == null) {
                // On a fresh start, the expandable flag is recomputed here. After recreation, the
                // restored flags stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio230557_track_types, R.array.Radio230557_track_files);
                needRefresh = playlistExpandable;
            }
            // The menu has not been built yet during onCreate, so updateRefreshItem only sets
            // startProgressPending; onCreateOptionsMenu then attaches the spinner.
            if (Radio230557_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        //  Set the initial theme colors:
        applyToolbarColor(-1);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareVisible set, the share action stays on the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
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
        
        // The refresh item is kept only for playlists that can be refreshed. If expandPlaylist ran
        // before this menu existed, startProgressPending is set and the spinner goes on the newly
        // found item now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any track-info fetch and the blink timer, then drops the service reference.
        // Unbinding has already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When processed is false, the item also goes to the superclass. The shuffle entries set
        // it to false after changing the mode, so the superclass sees them too.
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                // Repeat changes from the menu need a playlist and pass no message, so unlike the
                // indicator in onClick they show no toast.
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                processed = false;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                // The scroll position and playback state are saved before expanding, so
                // refreshAdapter can scroll back to the same row when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share: {
                Intent intent;
                String text = "";
                // When the service has a track, the share text is built from its now-playing text,
                // unless that is the no_track placeholder, followed by a space and the URI of a
                // remote item. Without a service track, the playlist's current item is described
                // instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    //  Describe the current item:
                    text = describeItem(playlist.getCurrentItem());
                }
                // An empty text from either path falls back to a listening_to message with the app
                // title, so something is always shared.
                String title;
                if (text.length() == 0) {
                    title = AppTitles.getTitle(this, accentColor);
                    text = getString(R.string.listening_to, title);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default:
                processed = false;
                break;
        }
        
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list position and current track are stored even if the
        // process ends; refreshAdapter reads listIndex back.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. The info dialog is filled from the trackInfo
        // fields, and the progress dialog starts the fetch whose result later shows the info
        // dialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filling needs the view that onCreateDialog inflated and showingTrackInfo.
                // fetchTrackInfo sets that flag, and the dialog's OK or cancel handler clears it.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle: getString(R.string.track_has_no_title));
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, shoutcast and description groups all follow one
                    // rule. A non-empty value shows its heading, separator and text; a null or
                    // empty one sets all three to GONE, so no gap is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View scTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scTitle != null) {
                            scTitle.setVisibility(View.VISIBLE);
                        }
                        if (scSeparator != null) {
                            scSeparator.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scTitle != null) {
                            scTitle.setVisibility(View.GONE);
                        }
                        if (scSeparator != null) {
                            scSeparator.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than done now, so it runs after this
                                // method returns and the description text is in place.
                                // trackInfoScrollY comes from saved state, or is 0 after
                                // fetchTrackInfo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Reads pendingTrackItem once. Each branch either starts a task or calls
                // fetchTrackInfo, directly or through the handler; fetchTrackInfo clears the task
                // and the pending item and replaces this dialog with the info dialog.
                final AudioItem googItem = pendingTrackItem;
                if (googItem != null) {
                    if (googItem.type.isLiveStream()) {
                        // A live-stream URI equal to lastBadHtml skips the query and shows the
                        // info dialog with empty Shoutcast data. Any other URI is queried by
                        // StreamInfoTask2.
                        if (isNewBadHtml(googItem.uri)) {
                            pendingTrackItem = googItem;
                            StreamInfoTask2 trackTask = new StreamInfoTask2(new Radio230557_TrackInfoResultListener(this, googItem));
                            trackInfoTask = trackTask;
                            trackTask.execute(new String[] { googItem.uri });
                        } else {
                            fetchTrackInfo(googItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = googItem;
                        LoadCallback listener = new Radio230557_TrackInfoLoadCallback(this, googItem);
                        // Assets are opened from the playlist folder joined with the item URI. For
                        // example, folder "radio" and URI "a.mp3" give "radio/a.mp3"; with a null
                        // or empty folder, the URI alone is used.
                        if (googItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String trackName = googItem.uri;
                                String assetName = (playlist != null) ? playlist.folder : null;
                                if (assetName == null || "".equals(assetName)) {
                                    assetName = trackName;
                                } else {
                                    assetName = assetName + "/" + trackName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the flow still completes. The
                                // info dialog is shown through the handler with empty Shoutcast
                                // data and the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchTrackInfo(googItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { googItem.uri });
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog is dismissed through the handler.
                    // Posting lets showDialog, which calls this method before showing the dialog,
                    // finish showing it first.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code picks the sound type, and pendingRequestType carries the playlist
        // position. A denial, or an interrupted request with empty grantResults, sets nothing. In
        // every case the pending values are cleared afterwards.
        switch (requestCode) {
            case REQUEST_CODE_CHECK_RINGTONE_PERMISSION: //  1
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE); //  1
                }
                break;

            case REQUEST_CODE_CHECK_NOTIFICATION_PERMISSION: //  2
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION); //  2
                }
                break;

            case REQUEST_CODE_CHECK_ALARM_PERMISSION: //  3
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM); //  4
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only refreshable playlists are refreshed on return. An EXPANDED status repeats the
        // expansion, and a SAVED status reloads the file with a maximum age of one day (86,400,000
        // ms). Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio230557_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60000; //  One day
                loadPlaylist(maxAge);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        //  Keep the current state:
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match those read in onCreate. The pending item is written only when it is
        // set, so on restore getParcelable yields null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while the dialog is showing. Otherwise no offset
        // is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        streamMode = PodcastPreferences.getPlayerType(this);
        
        // serviceStarting blocks a second bind while the first connection is pending. onStop
        // unbinds when either flag is set, so a bind still in progress is released as well.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent bindIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when none exists, and onStop unregisters it
        // and sets it to null. Repeated start and stop cycles therefore never register a receiver
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Updates the controls now if the service is already bound. On the first start,
        // audioConnection does this when the connection arrives.
        updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless a save is already running, so an expandable list
        // can come back from the file in onRestart or onCreate.
        if (playlistExpandable && !Radio230557_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Either view may hold a pending progressRunnable; removing it from both ends the updates
        // while the activity is stopped. seekBar and trackTitleView are set to null so they are
        // looked up again later.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }
    
    @Override
    protected void onToolbarSwatchReady(int navBarColor, int titleColor) {
        // -1 means no swatch colour. In that case the control bar keeps its background, and only
        // the title colour is applied.
        if (navBarColor != -1) {
            toolbarColor = navBarColor;
            
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        //  Set the toolbar title color:
        applyToolbarColor(titleColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the playlist position so onContextItemSelected can find the row, and
        // group ids name the action. Track info needs an item, while the sound and share groups
        // are added for any valid position; the ringtone group is added only on a device with
        // telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SubId_Audio_TrackInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230557_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }
    
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void applyToolbarColor(int toolbarColor) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute does not resolve
        // (index 0), themeColor keeps its previous value.
        if (toolbarColor == -1) {
            int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeIndex != 0){
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIndex));
                themeColor = toolbarColor;
            }
        } else {
            themeColor = toolbarColor;
        }
        
        //  Default to using the same color for all tints:
        tintColor = themeColor;
        // tintColor starts as themeColor and is replaced by the themed tint when the toolbar theme
        // resolves.
        int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeIndex != 0){
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeIndex), themeColor);
        }

        //  Set the play/pause button colors:
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN paints each icon's shape in themeColor, replacing its own colours.
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        //  Set the track title color:
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        
        //  Set the current time string color:
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        
        //  Set the stop button color:
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stays -1 until onCreate fills it from AppTitles.getDefaultIndex. The value is passed to
     * AppTitles.getTitle when share text falls back to the app title.
     */
    int accentColor = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder's serviceRef. The steps below check
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            
            updatePlaybackUi();
            
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        //  Blink the time display while paused:
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            
            // Reconciles the two playlists. A service with no playlist, or an empty one, takes
            // this one with auto-resume off. A service already holding the same playlist keeps its
            // instance, which this activity and the adapter then adopt, so the shown current track
            // is the service's. A service on another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                
                //  Check for pending autoplay. As in refreshAdapter, the requested track plays only
                //  when the service is stopped, or paused on another playlist:
                if (autoPlayTrack >= 0) {
                    // Worked case: a service paused on this playlist gives false, so the paused
                    // track is not replaced. Either way the request is used up, because
                    // autoPlayTrack returns to -1 and a reconnect does not replay it.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(currentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        
        // Only the bound flag is cleared here; audioService keeps its last reference until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            //  Release the service:
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            
            // The service switches to the shared audio_cache.dat first, and then
            // Radio230557_cache.dat is merged into it.
            audioCacheService.changeCacheFile(CACHE_FILENAME);

            String cacheFilename = "Radio230557_cache.dat";
            audioCacheService.mergeCacheFile(cacheFilename);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            //  Release the service:
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog, written by fetchTrackInfo and carried across recreation in the
     * saved state. An empty string hides its row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while DIALOG_GETTING_TRACK_INFO works
     * and is saved across recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's URI against this value, and it is restored from saved
     * state. It is volatile so that a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True from fetchTrackInfo until the info dialog's OK button or its cancel.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private String statusText;

    /**
     * -1 means no request is pending. While a sound is being set, pendingRequestCode holds the
     * request code (1 ringtone, 2 notification, 3 alarm) and pendingRequestType holds the playlist
     * position, across the settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Code 50 is used only with startActivityForResult for the write-settings screen. Codes 1 to 3
     * go to requestPermissions and come back in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_CHECK_SETTINGS_PERMISSION = 50;
    private final int REQUEST_CODE_CHECK_RINGTONE_PERMISSION = 1;
    private final int REQUEST_CODE_CHECK_NOTIFICATION_PERMISSION = 2;
    private final int REQUEST_CODE_CHECK_ALARM_PERMISSION = 3;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //  Context menu group ids:
    private static final int SubId_Audio_TrackInfo = 6;
    /**
     * Every group id here differs from 1 to 4, the sound and share groups, so each reaches its own
     * case in onContextItemSelected.
     */
    private static final int SubId_Audio_StreamTrack = 11;
    private static final int SubId_Audio_CacheTrack = 12;
    private static final int SubId_Audio_DeleteCachedFile = 13;
    private static final int SubId_Audio_PlayTrack = 14;
    private static final int SubId_Audio_PauseTrack = 16;
    private static final int SubId_Audio_StopTrack = 17;
    private static final int SubId_Audio_RefreshTrackCacheState = 18;
    private static final int SubId_Audio_RemoveCacheEntry = 19;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when the list can be refreshed. It decides whether onCreateOptionsMenu keeps the
     * refresh item, and it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * The menu item that carries the spinner. It is null before the menu is built or when the
     * refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed. It is cleared when the spinner
     * is attached or stopped.
     */
    private boolean startProgressPending;
    /**
     * Set when the audio connection arrives and cleared in onDestroy. Actions that use it check it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the cache, remove and stream actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override 
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before the field is replaced. It is true when the service
                // has no playlist or holds this one, which is possible only with a bound service,
                // so audioService is non-null wherever wasPlaying is used below.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // On each reload, repeat resets to OFF and shuffle follows the stored preference.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist currentPlaylist = Radio230557_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the list first, with its current track located.
                    // refreshAdapter then shows the list, and savePlaylist writes it back to the
                    // file.
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    
                    // If the service is paused on this playlist, the time display starts blinking
                    // again, as audioConnection does on connect.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            //  Blink the time display while paused:
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //  Need to expand the playlist:
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist currentPlaylist = Radio230557_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // No save here, because the EXPAND intent already asked the manager to save
                    // after expanding.
                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING needs
                // action: it stops the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
    
    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                //  Ignore broadcasts for other playlists
                return;
            }

            // The STATE extra must name a PlaybackState. The listed states set the buttons, time
            // and blinker, and after any state the list is redrawn so row indicators follow.
            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the progress to 0:00 and shows the pause button, since
                    // playback is about to begin.
                    case Preparing: {

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Stopped resets the progress and shows the play button. A title other than
                    // the no_track string is cleared to an empty string.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing re-reads the title and position through updatePlaybackUi, which also
                    // restarts the once-a-second progress chain.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused keeps the position shown and starts blinking the time view. The
                    // Preparing, Stopped and Playing cases stop the blinking and force the view
                    // visible.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                }

                //  Update any visible state indicators in the list:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                //  Update the track progress indicator:
                if (seekBar != null) {
                    // The SEEK_POSITION extra goes to the seek bar when there is one, and,
                    // formatted by TimeFormatter, to the time text. A missing extra counts as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekText = TimeFormatter.format(seekPosition);
                    setTimeText(seekText);
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    String seekText = TimeFormatter.format(seekPosition);
                    setTimeText(seekText);
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. While the service is
                // stopped and a real title is showing, the title is blanked instead, matching the
                // Stopped case.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)) ) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // A message in an ERROR broadcast replaces the track title, and statusText then
                // holds it.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Background pass that brings the cache service's entry for each playlist track into line with
     * the files on storage and with what the service is playing. radio must be assigned before
     * execute, since doInBackground reads it without a check. The Boolean result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Radio230557 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean doUpdate = (Boolean)result;
            // A cancelled task never redraws. Otherwise a true result redraws the list.
            if (!isCancelled()) {
                if (doUpdate && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean updated = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // hasWifi holds NetworkState.isStorageAvailable(). When it is false, no file
                // counts as found, so every cached entry loses its flag and every DOWNLOADED one
                // drops to NONE.
                boolean hasWifi = NetworkState.isStorageAvailable();
                boolean hasData = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean currentIsPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // When another playlist is playing, currentItem is AudioItem.empty(). Because
                    // currentIsPlaying is false in that case, no row is treated as the one
                    // playing.
                    if (currentIsPlaying) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = radio.playlist.size();
                    for (int t = 0; t < trackCount && !isCancelled(); ++t) {
                        AudioItem audioItem = radio.playlist.getItem(t);
                        if (audioItem != null) {
                            String trackId = audioItem.uri;
                            boolean trackIsPlaying = audioItem.isSameAs(currentItem);
                            if (radio.audioCacheService.isTracked(trackId)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(trackId);
                                // A cached entry whose file is gone loses its flag. A DOWNLOADED
                                // entry that is not flagged gets the flag if its file exists, or
                                // drops to NONE if not; both outcomes count as an update.
                                if (cacheItem.cached) {
                                    boolean fileFound = (hasWifi && Radio230557.isCachedFile(radio, cacheItem.fileName)) ? true : false;
                                    if (!fileFound) {
                                        radio.audioCacheService.setFlag(trackId, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileFound = (hasWifi && Radio230557.isCachedFile(radio, cacheItem.fileName)) ? true : false;
                                    if (fileFound) {
                                        radio.audioCacheService.setFlag(trackId, true);
                                    } else {
                                        radio.audioCacheService.setState(trackId, CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                //  Now check for queued downloads that haven't started yet:
                                CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading only when
                                // NetworkState.isDownloadAllowed() is true and the item is
                                // downloadable and not live. Entries still marked PLAYING or
                                // STREAMING for a track the service is not playing become STOPPED.
                                if (hasData && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!currentIsPlaying || !trackIsPlaying) {
                                        radio.audioCacheService.setState(trackId, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            //  Update cache state for the currently playing track:
                            if (currentIsPlaying && trackIsPlaying) {
                                // The service's own track is marked STREAMING or PLAYING while it
                                // plays, and PAUSED while it is paused. In any other state its
                                // entry keeps what was set above.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(trackId, CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(trackId, CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(trackId, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the file checks run and playback states are
                    // left untouched.
                    int trackCount = radio.playlist.size();
                    for (int t = 0; t < trackCount && !isCancelled(); ++t) {
                        AudioItem audioItem = radio.playlist.getItem(t);
                        if (audioItem != null) {
                            String trackId = audioItem.uri;
                            if (radio.audioCacheService.isTracked(trackId)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(trackId);
                                if (cacheItem.cached) {
                                    boolean fileFound = (hasWifi && Radio230557.isCachedFile(radio, cacheItem.fileName)) ? true : false;
                                    if (!fileFound) {
                                        radio.audioCacheService.setFlag(trackId, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileFound = (hasWifi && Radio230557.isCachedFile(radio, cacheItem.fileName)) ? true : false;
                                    if (fileFound) {
                                        radio.audioCacheService.setFlag(trackId, true);
                                    } else {
                                        radio.audioCacheService.setState(trackId, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }
    }
    
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;

    private CacheHelper cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Constructed along with the activity on the main thread, so posted runnables run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    //  Updates the progress display once a second while playing:
    private final Runnable progressRunnable = new Runnable() {
         @Override
         public void run() {
            // A position of -1 shows 0:00. The chain ends at the first run that finds the service
            // not playing, and updatePlaybackUi starts a new one.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();//	May be -1
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String seekText = TimeFormatter.format(seekPosition);
                    setTimeText(seekText);
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                int seekPosition = audioService.getPosition();//	May be -1
                if (seekPosition != -1) {
                    String seekText = TimeFormatter.format(seekPosition);
                    setTimeText(seekText);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceStarting is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist, not the intent,
     * before the SAVE intent starts the manager. The file name is the same one loadPlaylist and
     * expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.action.SAVE", null, this, Radio230557_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230557_playlist.json");
        Radio230557_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    
    /**
     * Asks the manager to load the saved file, passing v as MAX_AGE_MILLISECS; onCreate passes 0
     * or one day. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long v) {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.action.LOAD", null, this, Radio230557_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230557_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", v);
        startService(intent);
    }

    /**
     * Sets a playlist built without track resources, carrying only its name, id and modes, as the
     * manager's current one. It then passes the four array ids for the manager to fill it and asks
     * for a save afterwards. The spinner starts here and stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230557_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Radio230557/radio_playlist_790958_260045_230557";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230557_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230557_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230557_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230557_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230557_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230557_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The list scrolls to the
     * listIndex saved by savePlaybackState, or 0. A pending autoplay runs only if the service is
     * bound; otherwise it waits for audioConnection.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230557));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Worked cases: stopped plays; paused on another playlist plays; paused on this
                // one, or playing, does not. Either way autoPlayTrack is then reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a track from the intent, track 0 plays only if autoPlayPending is set,
                // and onCreate clears that flag.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    //  Hands the reloaded playlist to the audio service, keeping its current track:
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceSelectedPlaylist = audioService.getPlaylist();
            if (serviceSelectedPlaylist != null) {
                Playlist.prepare();
                // Callers assign the playlist field to newPlaylist first, so this asks whether the
                // service's list already equals the new one; if it does, the index is left alone
                // and only the state is copied. A service on a different playlist keeps it,
                // because the method returns without handing over.
                if (!serviceSelectedPlaylist.isEqualTo(playlist)) {
                    if (!serviceSelectedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 3 and it is playing track X, and the new
                    // list holds X at 5. If the service list's item at 3 is not X, X is searched
                    // by item, then by URI, and index 5 becomes current.
                    int trackIndex = serviceSelectedPlaylist.getCurrentIndex();
                    //  If the track index is no longer valid, find the
                    //  current track in the new playlist:
                    if (trackIndex == -1 || !AudioItem.areSame(serviceSelectedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                //  Try matching by URI:
                                trackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    //  Set the new current track index:
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list records the service's playback state, which savePlaybackState later
                // stores.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A named preferences file, separate from the getPreferences file that holds listIndex. It
     * stores PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without it, the playlist's mode is used, then the service's,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private ShuffleMode getPlaybackMode() {
        String modeName = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode mode = (modeName != null) ? ShuffleMode.valueOf(modeName) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     * That case hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the refresh_progress spinner on the refresh item when the menu has one. Otherwise it
     * records the request for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty, and a
     * file exists at the path the service maps the name to.
     */
    private static boolean isCachedFile(Radio230557 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getPath(path)).exists();
    }

    /**
     * The checks run in order: external storage mounted, playlist present, position valid with an
     * item, not a live stream, and telephony for a ringtone. The first failure shows its toast.
     * Passing all of them starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException. The
     * three request codes map only to those types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Example: title "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)". A
     * remote item then gets " " and its URI. With no title, the URI alone is used. A non-empty
     * result is wrapped in the listening_to string; an empty one is returned as "".
     */
    private String describeItem(AudioItem item) {
        String metadata = "", trackDesc = "";
        String title, artist, album, year;
        boolean showAlbum, showArtist, showYear;

        if (null != item) {
            title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;

                showAlbum = (album != null && album.length() > 0);
                showArtist = (artist != null && artist.length() > 0);
                showYear = (year != null && year.length() > 0);

                // Without an album, the artist leads: for example, artist "Band" and year "2001"
                // give " (Band, 2001)", and a year alone gives " (2001)".
                if (showAlbum || showArtist || showYear) {
                    metadata += " (";
                    if (showAlbum) {
                        metadata += album;
                        if (showArtist) {
                            metadata += ", " + artist;
                        }
                        if (showYear) {
                            metadata += ", " + year;
                        }
                    } else if (showArtist) {
                        metadata += artist;
                        if (showYear) {
                            metadata += ", " + year;
                        }
                    } else if (showYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                trackDesc = title + metadata;
                if (item.isRemote()) {
                    //  Show the URI:
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            } else {
                //  Use the URI instead:
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }
        String result = trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
        return result;
    }

    /**
     * Stores the request as pending first, since a prompt can outlive this call. Without the
     * permission, it asks, through the rationale dialog when the system calls for one, and leaves
     * the pending values for onRequestPermissionsResult. With the permission, the code picks the
     * sound type and setRingtone runs for the pending position; a code outside 1 to 3 only clears
     * the pending values.
     */
    private void ensureStoragePermission(int requestCode, int requestType) {
        //  On Marshmallow: must ask for permission to write files to external storage
        //  at the time of use.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //  Show an explanation to the user; the permission is requested from the dialog.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the pending code. The cancel button, any
                        // other button, or dismissing the dialog forgets the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio230557.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                //  No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        int ringtoneType = 0;
        switch (requestCode) {
            case REQUEST_CODE_CHECK_RINGTONE_PERMISSION:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setRingtone(pendingRequestType, ringtoneType);
                break;

            case REQUEST_CODE_CHECK_NOTIFICATION_PERMISSION:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(pendingRequestType, ringtoneType);
                break;

            case REQUEST_CODE_CHECK_ALARM_PERMISSION:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtone(pendingRequestType, ringtoneType);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Before API 23 (M) the check always passes. From M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Keeps the request pending while the user visits the system write-settings screen for this
     * package. onActivityResult with code 50 then continues or drops the request. Refusing in the
     * dialog clears it at once.
     */
    private void requestSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                        startActivityForResult(intent, REQUEST_CODE_CHECK_SETTINGS_PERMISSION);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Each tick flips the time view between VISIBLE and INVISIBLE. titleVisible starts false, so
     * the first tick hides it. Callers stop the blinker and force VISIBLE when playback resumes or
     * stops; onDestroy only stops it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                //  Invert current text view's visibility:
                int newVisibility = (titleVisible)? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(newVisibility);
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean titleVisible = false;

    /**
     * Does nothing unless the service is bound and holds this playlist. With a track, the title is
     * fetched only when trackTitleView is null, and the time shows the position, or 0:00 for -1.
     * While playing, progressRunnable is removed from both views and posted once on the time view,
     * so only one update chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getPosition();
            String seekText = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
            setTimeText(seekText);
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressRunnable);
                    }
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The item comes from the adapter, so without an adapter or an item at i nothing plays, though
     * the playlist index is still set. The PLAY intent starts the service if needed, with i as
     * TRACK_INDEX. trackTitleView is cleared so the new title is read. When the service is not
     * bound, the same intent binds it, and the controls update on connect.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(i);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = i;
            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
            
            //  Start the audio service if needed:
            startService(playIntent);
            
            trackTitleView = null;
            
            //  Bind to the service if needed:
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
   
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and only when the service holds this playlist;
        // otherwise the play button shows. Cleared button references are looked up again.
        boolean show = playing;
        
        if (show && !isPlaylistPlaying()) {
            show = false;
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }        
    }
    
    /**
     * The time view is looked up on first use, or again after onStop; without one in the layout,
     * the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText keeps the shown text for saved state and for the checks in the Stopped and
        // NOW_PLAYING_TEXT_CHANGED handlers.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml; null gives false. It does not
     * change lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * -1 means no track is requested. It is set from the launch intent and used up by
     * audioConnection or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Whatever thread calls it, the dialog work is posted to the handler, so it runs on the main
     * thread. The task and pending item are cleared at once; the posted step removes the progress
     * dialog and shows the info dialog.
     */
    void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that instance or
                    // null counts as no data, and the title is then the item's own.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // Example: item "Jazz FM" with song "Blue" gives "Jazz FM", two line
                        // separators, then "Blue". The description lists, one per line: online
                        // when status is non-zero (offline when 0), current and unique listeners,
                        // peak, maximum, and bitrate.
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle += lineSep + lineSep + info.getSongTitle();
                        }
                        int statusId = (info.status != 0)?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(statusId);
                        description += status;

                        String currentListeners =
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        description += lineSep + currentListeners;

                        String peakListeners =
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        description += lineSep + peakListeners;

                        String maxListeners =
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        description += lineSep + maxListeners;

                        String bitrate =
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        description += lineSep + bitrate;
                    }
                    // Album, artist and year are emptied on every fetch, which hides their rows in
                    // onPrepareDialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = description;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Changes this playlist and the service's playlist, which may be a different one, then stores
     * the name under PLAYLIST_MODE so getPlaybackMode returns it next time. A null or empty
     * message, as from the menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        //  Update the current playlist if any:
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        //  Update the service's playlist if any:
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        //  Save the setting to our preferences:
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, this playlist through its field, and the name is
     * stored under REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        //  Update the service's playlist if any:
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        //  Update the current playlist if any:
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        //  Save the setting to our preferences:
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private int displayRotation = -1;

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so each message replaces the text of the same toast instead of creating
     * a new one per press.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null){
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Runs once per id until removeDialog, after which the next showDialog builds the dialog
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog result = null;

        switch (i) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                int resId = R.layout.audio_track_info;
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                View view = factory.inflate(resId, null);
                trackInfoView = view;
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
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
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dlg.setMessage(message);
                dlg.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog, so the next request
                // builds a fresh one. With no task running, the cancel only dismisses the dialog.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                result = dlg;
                break;
            }

            default:
                result = super.onCreateDialog(i);
                break;
        }
        return result;
    }

    /**
     * Removes the spinner from the refresh item, if there is one, and drops any pending spinner
     * request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        startProgressPending = false;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible.
     * With a playlist, it also stores the playback state's name and the current index, in this
     * activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        //	Indicate whether the player is playing or paused
                        PlaybackState state = this.playlist.playbackState;
                        String playerState = state.name();
                        edit.putString("playerState", playerState);
                        //	Save the current track index
                        int trackIndex = this.playlist.getCurrentIndex();
                        edit.putInt("currentTrack", trackIndex);
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds this playlist, whatever its playback state. The
     * receivers and controls use it to tell this playlist's events from others'.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && this.playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            result = this.playlist.isSamePlaylist(svcPlaylist);
        }
        return result;
    }

    private int tintColor = -536870913;
    private int toolbarColor;
    private int themeColor = -536870913;

    private Playlist playlist;
    /**
     * These flags gate both the context-menu entries and their handlers. As set here, only sharing
     * is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action shown on the toolbar in onCreateOptionsMenu.
     */
    private boolean shareVisible = true;
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
}
