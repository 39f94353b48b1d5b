package net.mivorio.dev260045.app790958;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist it holds with a MediaPlayer. The screens bind to it to
 * hand over their playlist and read its state, and start it with the play, pause, stop, previous
 * and next actions. State, now-playing text, position, track changes and errors go out as local
 * broadcasts. While a track is loaded, a foreground notification shows its title and leads back
 * to the screen whose playlist is playing. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_PLAY = "net.mivorio.dev260045.app790958.audio.action.PLAY";
    public static final String ACTION_PAUSE = "net.mivorio.dev260045.app790958.audio.action.PAUSE";
    public static final String ACTION_STOP = "net.mivorio.dev260045.app790958.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "net.mivorio.dev260045.app790958.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "net.mivorio.dev260045.app790958.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app790958.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app790958.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "net.mivorio.dev260045.app790958.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "net.mivorio.dev260045.app790958.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app790958.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app790958.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the static hooks the playlist managers call. Null while none runs.
     */
    private static volatile AudioService instance;

    /**
     * Player type sent by the screens with their intents; it goes back out with STATE_CHANGED.
     */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText;

    private boolean autoResume;

    /**
     * A play request for a playlist this service does not hold waits here until the playlist
     * manager has loaded it.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver managerReceiver;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        switch (action) {
            case ACTION_PLAY:
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                    loadAndPlay(intent, playlistId, index);
                } else {
                    play(index);
                }
                break;
            case ACTION_PAUSE:
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
                break;
            case ACTION_STOP:
                stop();
                stopSelf();
                break;
            case ACTION_PREVIOUS:
                if (playlist != null) {
                    playlist.previous();
                    startTrack();
                }
                break;
            case ACTION_NEXT:
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    startTrack();
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        cancelPendingLoad();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /**
     * True when the current track is read over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    /**
     * Position in the current track in milliseconds, or -1 while no track is playing or paused.
     */
    public int getPosition() {
        if ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The title of the current track, or the no_track text when there is none.
     */
    public String getNowPlayingText() {
        return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Moves the current track back to its start.
     */
    public void resetPosition() {
        if ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))) {
            player.seekTo(0);
            sendPosition(0);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has loaded. A play
     * request waiting for that playlist starts now; a service holding the same playlist takes the
     * loaded copy, keeping its current track, modes and state.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service != null) && (loaded != null)) {
                    service.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist as it was before it got
     * expanded. A stopped service lets go of it, so the next screen to bind hands over the
     * expanded list; a loaded track keeps playing from the old list until then.
     */
    public static void onPlaylistExpanded(final Playlist unexpanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service != null) && (service.playlist != null) && service.isStopped()
                        && service.playlist.isSamePlaylist(unexpanded)) {
                    service.playlist = null;
                }
            }
        });
    }

    private void playlistLoaded(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            int index = pendingIndex;
            cancelPendingLoad();
            playlist = loaded;
            play(index);
        } else if ((playlist != null) && (playlist != loaded) && playlist.isSamePlaylist(loaded)) {
            int index = (currentItem != null) ? loaded.indexOf(currentItem) : -1;
            if (index == -1 && currentItem != null) {
                index = loaded.indexOf(currentItem.uri);
            }
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            loaded.shuffleMode = playlist.shuffleMode;
            loaded.repeatMode = playlist.repeatMode;
            loaded.playbackState = state;
            playlist = loaded;
        }
    }

    /**
     * Asks the playlist manager to load the playlist named by the intent and plays the track once
     * onPlaylistLoaded delivers it. The manager's NOT_LOADED and ERROR broadcasts end the wait.
     */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        cancelPendingLoad();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        stop();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    cancelPendingLoad();
                    sendError(getString(R.string.error_no_playlist));
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPendingLoad();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void cancelPendingLoad() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays track index of the playlist. The track already loaded resumes when paused and goes on
     * when playing; any other track starts from the beginning.
     */
    private void play(int index) {
        cancelPendingLoad();
        if ((playlist == null) || (playlist.size() == 0)) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if ((player != null) && (state != PlaybackState.Stopped) && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(state);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Loads the playlist's current track into a new player and prepares it; playing starts in
     * onPrepared.
     */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        boolean hasTitle = (currentItem.title != null) && (currentItem.title.length() > 0);
        setNowPlayingText(hasTitle ? currentItem.title : currentItem.uri);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        send(trackChanged);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = (playlist.folder != null) ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track, repeat ONE_TRACK plays it again; otherwise the playlist moves on in
     * its play order, which wraps round only with ALL_TRACKS. At the end of the order playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode repeatMode = playlist.repeatMode;
        if (repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            int index = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.MANUAL);
            if ((repeatMode != Playlist.RepeatMode.ALL_TRACKS) && (playlist.getCurrentIndex() == index)) {
                stop();
                stopSelf();
                return;
            }
        }
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_error_playing, getNowPlayingText()));
    }

    /**
     * Releases the player.
     */
    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getNowPlayingText())
                    .setSmallIcon((newState == PlaybackState.Paused) ?
                            android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                    .setContentIntent(getScreenIntent())
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
    }

    /**
     * Opens the screen that handed over the playlist: screens stamp their class name as the
     * playlist id.
     */
    private PendingIntent getScreenIntent() {
        if ((playlist == null) || (playlist.id == null)) {
            return null;
        }
        Intent intent = new Intent().setClassName(this, playlist.id);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, (text != null) ? text : "");
        send(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
