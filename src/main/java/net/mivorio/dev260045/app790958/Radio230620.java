/*
 * Shows a radio playlist, drives playback through a bound AudioService and offers per-track
 * ringtone, share, track-info and cache actions. The playlist comes straight from resource arrays,
 * or, when those arrays make it expandable, from a playlist manager service whose broadcasts
 * install it and hand it to the audio service. onStart binds the service and registers three local
 * receivers; onStop saves, unbinds and unregisters them. Service broadcasts and a one-second
 * progress runnable update the title, time and buttons only while the service plays this playlist.
 * pendingRequestType and pendingTrackIndex carry ringtone requests across permission prompts and
 * their callbacks.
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
import android.text.format.DateUtils;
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
 * The list adapter built in refreshPlaylistView gets this activity as its click and context-menu
 * listener, and onCreate registers it as the click listener of the play, pause and stop buttons.
 */
public class Radio230620 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean           enabled       = true;
	/**
	 * These three receivers are created and registered with the local broadcast manager in
	 * onStart, then unregistered and set back to null in onStop; a non-null value means the
	 * receiver is currently registered.
	 */
	private AudioServiceReceiver     audioReceiver;
	private SetRingtoneReceiver      ringtoneReceiver;
	private PlaylistManagerReceiver  playlistReceiver;
	/**
	 * Obtained in onCreate; all three receivers register and unregister through it, so they only
	 * see broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager    broadcastManager;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; null before the first
	 * connection, and nearly every playback action checks for null before touching it.
	 */
	private AudioService             audioService;
	private boolean                  cacheBound;
	/**
	 * Set by cacheConnection; while it is null the cache actions in onContextItemSelected send
	 * DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService        cacheService;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask            cacheTask;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	/**
	 * Content view of the track-info dialog, inflated when dialog 2 is created and filled each
	 * time onPrepareDialog runs for it; onSaveInstanceState also reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Values shown in the track-info dialog; onSaveInstanceState writes them and onCreate reads
	 * them back under matching keys, so the dialog survives recreation with the same text and
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details the progress dialog 3 is fetching; it is saved as "GettingTrackInfo", and
	 * a restored non-null value makes onCreate load the playlist with a zero maximum age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI compared by hasNewBadHtml: a live stream whose URI equals it skips the network fetch and
	 * shows empty station info. Declared volatile, so a read on any thread sees the latest write.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means no accent index chosen yet; onCreate replaces it with AppTitles.getDefaultIndex,
	 * and the share fallbacks pass it to AppTitles.getTitle.
	 */
	int accentColor = -1;
	/**
	 * True when Playlist.isExpandable accepts the resource arrays; the playlist then comes through
	 * the manager service, is reloaded in onRestart and saved in onStop. It is restored from saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the service are available; onCreate
	 * sets it false and each autoplay path clears it after acting.
	 */
	private boolean autoPlayFirst;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh entry of the options menu, looked up in onCreateOptionsMenu; null before the menu
	 * exists or when the refresh entry was removed, which is why startRefreshProgress may only
	 * record a request.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner was requested while refreshItem was still null;
	 * onCreateOptionsMenu starts the spinner once the item exists, and the flag is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; set for expandable playlists, otherwise
	 * onCreateOptionsMenu removes the entry.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be on screen; its OK button and cancel clear
	 * it, and onPrepareDialog only fills the dialog when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list; onServiceConnected may replace it with the service's own
	 * instance and PlaylistManagerReceiver with the manager's playlist, so other code should read
	 * the field rather than keep a copy.
	 */
	private Playlist playlist;
	private CacheHelper playlistLoader;
	/**
	 * Found lazily by resetProgress and nulled in onStop; while it is null, the progress runnable
	 * and position broadcasts update only the time label.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Ringtone request kept across dialogs and permission callbacks: type 1 is ringtone, 2
	 * notification sound, 3 alarm sound, and the index is the playlist position; -1 in either
	 * means nothing is pending. Every path that finishes or abandons a request resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast: each message replaces its text and shows it again.
	 */
	private Toast toast = null;
	/**
	 * ARGB colors with alpha 0xdf over white until applyToolbarColor replaces them from the
	 * toolbar theme or swatch.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private int toolbarBackgroundColor;
	private String statusText;
	/**
	 * serviceBound becomes true in onServiceConnected; bindRequested becomes true as soon as
	 * bindService is called. onStart binds only when both are false and onStop unbinds when either
	 * is true, so bindService and unbindService stay paired.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the matching context-menu entries and their actions in
	 * onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share entry.
	 */
	private boolean showShareAction = true;
	/**
	 * Next visibility the blink runnable gives the time label; flipped on every run.
	 */
	private boolean labelVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * info-task callbacks run where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured near the end of onCreate.
	 */
	private int initialRotation = -1;
	/**
	 * Playlist position requested through the "AutoPlayTrack" extra of a fresh launch; -1 means
	 * none, and it returns to -1 once an autoplay attempt has been made.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
	 * Whether the user allowed it is read again through canWriteSettings rather than from the
	 * result code; when allowed and a request is pending, it resumes with the saved type and
	 * position, otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1
					&& pendingTrackIndex != -1)
				{
					setRingtoneOrSound(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex  = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
		// ignored; any other position starts playback through playTrack.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, followed by the URI for
	 * remote items. For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". An
	 * empty title falls back to the bare URI, and a null item gives an empty description. A
	 * non-empty description is wrapped in the listening_to string; an empty one is returned as "".
	 */
	private String describeTrack(AudioItem item)
	{
		String trackDescription = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null
				&& title.length() > 0)
			{
				String album  = item.album;
				String artist = item.artist;
				String year   = item.year;
				boolean hasAlbum  = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear   = year != null && year.length() > 0;
				// Example: album empty, artist "B" and year "2001" take the artist branch and
				// yield "Song (B, 2001)"; with all three empty no parentheses are added.
				if (hasAlbum
					|| hasArtist
					|| hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Remote items also carry their URI, separated from the title text by one space.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				trackDescription = title;
			}
			else
			{
				// For an untitled item only a non-empty URI is used; otherwise the description
				// stays empty and the method returns "".
				if (item.uri != null
					&& item.uri.length() > 0)
				{
					trackDescription = item.uri;
				}
			}
		}
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * Menu group ids name the action and every item id carries the list position, which
	 * onContextItemSelected reads back with getItemId. Menu.FIRST is 1, so ringtone, notification,
	 * alarm and share use groups 1 to 4 and track info uses 6. An invalid position leaves the menu
	 * empty.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null
			&& playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs hasTelephony, the same check setRingtoneFromItem makes
			// before sending a ringtone.
			if (canSetRingtone
				&& hasTelephony())
			{
				menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound)
			{
				menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound)
			{
				menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare)
			{
				menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Records the request first so the rationale dialog and onRequestPermissionsResult can find
	 * it. Without storage permission it either explains and then asks or asks at once, in both
	 * cases using the request type as the permission request code, which is why
	 * onRequestPermissionsResult switches on 1, 2 and 3. With permission it maps the type to a
	 * RingtoneManager type, e.g. 2 to TYPE_NOTIFICATION, and clears the pair; any other type does
	 * nothing.
	 */
	private void setRingtoneOrSound(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex  = trackIndex;
		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								== PackageManager.PERMISSION_GRANTED;
		if (!hasPermission)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener okListener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE: // ok
									ActivityCompat.requestPermissions(Radio230620.this,
																	  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
																	  pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								case DialogInterface.BUTTON_NEUTRAL:
								default: // Cancel, Neutral
									pendingRequestType = -1;
									pendingTrackIndex  = -1;
									break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Dismissing the dialog with back or an outside touch also abandons
							// the request.
							pendingRequestType = -1;
							pendingTrackIndex  = -1;
						}
					};

				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
												  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												  requestType);
			}
		}
		else
		{
			switch (requestType)
			{
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex  = -1;
		}
	}

	/**
	 * Dispatches on the menu group id; the item id is the list position. result starts true, so a
	 * recognised group consumes the event even when its checks fail and nothing is done; only
	 * unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true; // assume we're handling the item
		int position = item.getItemId();
		// RecyclerView.NO_POSITION is -1; such items are left to the superclass.
		if (position == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			case Menu.FIRST:
				// On API 23 and later, writing system sounds needs the write-settings grant, so
				// without it the user goes through requestWriteSettingsPermission first;
				// setRingtoneOrSound then still checks storage permission.
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case Menu.FIRST + 1:
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case Menu.FIRST + 2:
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case Menu.FIRST + 3:
				if (canShare)
				{
					int errorMessageId = 0;
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String shareContent = describeTrack(audioItem);
							// An item that yields no description is shared as "listening to" plus
							// the app title.
							if (shareContent.length() == 0)
							{
								shareContent = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
						}
						else
						{
							errorMessageId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorMessageId = R.string.error_no_playlist;
					}
					if (errorMessageId != 0)
					{
						Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Stores the item and shows progress dialog 3; its onPrepareDialog starts
						// the fetch that later opens the info dialog through showTrackInfo.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download, then play from the cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
						&& audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream())
					{
						// Builds a PLAY intent for AudioService with track index, player type 3,
						// playlist id and title, wraps it in a PendingIntent and hands it over
						// with the download. Each PendingIntent gets its own RequestCodes.next()
						// code: with flags 0, getService returns an existing PendingIntent for an
						// equal intent and request code and keeps its old extras, so a reused code
						// could carry another track's extras.
						int intentCode = RequestCodes.next();

						Playlist p = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY",
													   null,
													   this,
													   AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
						playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
						if (p != null)
						{
							playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230620_PlaylistManager.getActionPrefix());
						if (title != null
							&& !title.isEmpty())
						{
							playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent that asks the playlist
						// manager to load the saved playlist file, built with its own request
						// code.
						Intent loadIntent = Radio230620_PlaylistManager.createLoadIntent(this, "Radio230620_playlist.json");
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
						PendingIntent pi = PendingIntent.getService(this, intentCode, playIntent, 0);
						if (pi != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true, pi);
							}
							else
							{
								// Play after the download finishes
								Intent storeFile = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								storeFile.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
								storeFile.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
								storeFile.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", pi);
								startService(storeFile);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case 12:
				// Download to the cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
						&& audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream())
					{
						// Same download path as group 11, but with AUTOPLAY false and no play
						// intent.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							Intent downloadFile = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadFile.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
							downloadFile.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
							startService(downloadFile);
						}
					}
				}
				break;
			case 13:
				// Cancel a download
				if (playlist != null
					&& cacheService != null)
				{
					// Runs only with a bound cache service; unlike download and delete there is no
					// intent path here.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null
					&& playlist != null)
				{
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track; other rows are ignored.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
					{
						// Player type 3 and no auto-resume are set before each command, matching
						// the PLAYER_TYPE 3 extra on this activity's start and play intents.
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null
					&& playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				// Restart the track from the beginning
				if (audioService != null
					&& playlist != null)
				{
					boolean updated = false;
					// For the current track the service position is reset as well; for any other
					// row only the cache value for its URI is set to 0. Either way the list is
					// redrawn when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (cacheService != null)
						{
							cacheService.setValue(playlist.getUri(position), 0);
						}
						updated = true;
					}
					else if (cacheService != null)
					{
						cacheService.setValue(playlist.getUri(position), 0);
						updated = true;
					}
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete from the cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent deleteFile = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteFile.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
							startService(deleteFile);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio230620_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A missing TelephonyManager counts as telephony present, so only a manager reporting
	 * PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps a RingtoneManager type to its display string for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		int resourceId = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		typeName = getString(resourceId);
		return typeName;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists and the position
	 * is valid, that the item is not a live stream, and, for ringtones only, that the device has
	 * telephony; each failure shows a long toast naming the problem. On success the item, playlist
	 * folder and type go to SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		boolean haveExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (haveExternalStorage)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String status = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, status, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio230620_activity_title);

		// The controls stub is inflated with radio_controls; setInflatedId(-1), which is
		// View.NO_ID, lets the inflated root keep the id from its own layout.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			View controls = controlsStub.inflate();
			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppTitles.getDefaultIndex(this);
		}

		boolean needTrackInfoData = false;
		// Restore keys must match those written in onSaveInstanceState; "LastBad7Html" is spelled
		// the same in both places.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml      = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				// A pending info fetch, like an open info dialog, makes the load below use a zero
				// maximum age.
				needTrackInfoData = true;
			}
			trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation after rotation does not
		// replay the autoplay request.
		if (intent != null
			&& savedInstanceState == null)
		{
			autoPlayTrack      = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is idle the playlist is chosen here: expandable arrays start an
		// asynchronous LOAD whose answer arrives in PlaylistManagerReceiver, while fixed arrays
		// build the playlist directly and show it at once. The default maximum age is
		// DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
		if (!Radio230620_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
													   R.array.Radio230620_track_types,
													   R.array.Radio230620_track_files);
			if (playlistExpandable)
			{
				// Show a refresh button
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo
					|| needTrackInfoData)
				{
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Radio230620/radio_playlist_790958_260045_230620";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
																					R.array.Radio230620_track_files,
																					R.array.Radio230620_track_titles,
																					R.array.Radio230620_track_descriptions,
																					R.array.Radio230620_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is this class's fully qualified name, the same id loadDefaultPlaylist
				// gives its playlist.
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is loading or expanding, the playlist arrives later by broadcast;
			// only a fresh start recomputes the flags, and an expansion in progress shows the
			// refresh spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
														   R.array.Radio230620_track_types,
														   R.array.Radio230620_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio230620_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdParent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdParent);

		Display dispInfo = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (dispInfo != null)
		{
			initialRotation = dispInfo.getRotation();
		}
		// -1 asks applyToolbarColor to take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request codes 1 to 3 are the request types used by setRingtoneOrSound. The index is read
	 * before the pair is cleared; a denial, or an empty result from an interrupted request, simply
	 * drops the request. The pair is cleared for every code, including those passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int trackIndex = pendingTrackIndex;
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex  = -1;
	}

	/**
	 * Dialog 2 shows track details and dialog 3 is the indeterminate wait shown while an info task
	 * runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					// Kept in a field so onPrepareDialog can fill the rows and onSaveInstanceState
					// can read the scroll offset.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
					return builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
						.create();
				}
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and removes the dialog, so the next
						// showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch;
						// with no task set, the dialog is only dismissed.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask          = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * statusText is updated even while the view is missing, so onSaveInstanceState still saves the
	 * latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Exactly one of play and pause is visible once both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlaybackActive(); // only when the service plays this playlist
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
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
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the task state at once, then posts the dialog work to the handler so views are
	 * touched on the main thread. Example: song title "Live Now" gives the item title, two line
	 * separators and "Live Now"; a non-zero status selects the online text. Artist, album and year
	 * are emptied, so dialog 2 shows only the title, station and description rows.
	 */
	void showTrackInfo(final AudioItem item,
							   final ShoutcastInfo info)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference, so only that exact instance
					// counts as no data.
					if (info != null
						&& info != ShoutcastInfo.empty())
					{
						// line.separator is the platform line break, "\n" on Android.
						String lineBreak = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
						// Station text lists online or offline status, current and unique
						// listeners, peak, maximum and bitrate, each on its own line.
						trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
												  + lineBreak
												  + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
												  + lineBreak
												  + getString(R.string.metadata_peak_listeners, info.peakListeners)
												  + lineBreak
												  + getString(R.string.metadata_max_listeners, info.maxListeners)
												  + lineBreak
												  + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null URI gives false; otherwise true unless the URI equals lastBadHtml, which includes
	 * every URI while lastBadHtml is null.
	 */
	private boolean hasNewBadHtml(String playlistHtml)
	{
		return playlistHtml != null
				&& !playlistHtml.equals(lastBadHtml);
	}

	/**
	 * Null and empty messages are dropped without a toast.
	 */
	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the toolbar with the share icon when enabled and removed from the
		// menu otherwise.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Always show share in the toolbar
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only when needed; a spinner requested before the menu existed
		// starts now that refreshItem is set.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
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
	 * Stores the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles. Cancel or dismissal
	 * clears the pair.
	 */
	private void requestWriteSettingsPermission(int requestType, int position)
	{
		pendingRequestType = requestType;
		pendingTrackIndex  = position;
		DialogInterface.OnClickListener okListener =
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE: // ok
						{
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
							startActivityForResult(permissionIntent, 50);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					case DialogInterface.BUTTON_NEUTRAL:
					default: // Cancel, Neutral
						pendingRequestType = -1;
						pendingTrackIndex  = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex  = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
	 * another object, then commits its name under "PLAYLIST_MODE" in the player preferences that
	 * getPlaylistMode reads first. commit writes synchronously on this thread. A non-empty message
	 * is toasted.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
								 String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist pl = null;
		if (audioService != null)
		{
			pl = audioService.getPlaylist();
		}
		if (pl != null)
		{
			pl.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null
			&& message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
	 * is set and the name is committed under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null
			&& message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Rebuilds the playlist from resources through the manager: a playlist with this activity's
	 * name, modes and id is stored as the manager's current playlist, then an EXPAND intent names
	 * the four resource arrays and asks for the result to be saved to the JSON file LOAD reads.
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops the spinner started here.
	 */
	private void loadDefaultPlaylist()
	{
		Intent expandIntent = new Intent("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.action.EXPAND",
										 null,
										 getApplicationContext(),
										 Radio230620_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Radio230620/radio_playlist_790958_260045_230620";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio230620_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230620_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230620_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230620_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230620_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230620_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * The adapter is created once with this activity as its listeners and afterwards only given
	 * the new playlist. The scroll position comes from "listIndex", written by savePlaybackState.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this,
														this,
														playlist,
														R.layout.audio_list_row_radio230620));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}

		// Start the requested track unless the service is already paused on this playlist
		if (playlist != null
			&& audioService != null)
		{
			// Example: autoPlayTrack 2 with the service stopped plays track 2; with the service
			// paused on this same playlist, or playing, nothing starts. autoPlayTrack returns to
			// -1 in every case, so the request is tried only once.
			if (autoPlayTrack >= 0)
			{
				Playlist pl = audioService.getPlaylist();
				boolean positionMatches = playlist.isSamePlaylist(pl);
				if (audioService.isStopped())
				{
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused())
				{
					if (!positionMatches)
					{
						playTrack(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				Playlist pl = audioService.getPlaylist();
				boolean positionMatches = playlist.isSamePlaylist(pl);
				if (audioService.isStopped())
				{
					playTrack(0);
				}
				else if (audioService.isPaused())
				{
					if (!positionMatches)
					{
						playTrack(0);
					}
				}
			}
			// Cleared whenever both playlist and service exist, whether or not track 0 started.
			autoPlayFirst = false;
		}
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Runs before every showing. For dialog 2, each of the artist, album, year, station and
	 * description groups is shown only when its text is non-empty, e.g. a null or "" year hides
	 * heading, divider and text. For dialog 3 it starts the fetch suited to the item.
	 */
	@Override
	protected void onPrepareDialog(int id,
								   Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty or null title shows the track_has_no_title text instead.
						String title = (trackInfoTitle != null
										&& trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					View groupHeading = trackInfoView.findViewById(R.id.artist_heading);
					View groupLine = trackInfoView.findViewById(R.id.artist_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0)
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.VISIBLE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoArtist);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.GONE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					groupHeading = trackInfoView.findViewById(R.id.album_heading);
					groupLine = trackInfoView.findViewById(R.id.album_line);
					descriptionView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0)
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.VISIBLE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoAlbum);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.GONE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					groupHeading = trackInfoView.findViewById(R.id.year_heading);
					groupLine = trackInfoView.findViewById(R.id.year_line);
					descriptionView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
						&& trackInfoYear.length() > 0)
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.VISIBLE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoYear);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.GONE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					groupHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					groupLine = trackInfoView.findViewById(R.id.shoutcast_line);
					descriptionView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0)
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.VISIBLE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoShoutcast);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.GONE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}

					groupHeading = trackInfoView.findViewById(R.id.description_heading);
					groupLine = trackInfoView.findViewById(R.id.description_line);
					descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0)
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.VISIBLE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// The scroll is posted so the saved offset is applied after the
							// dialog's text has been laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (groupHeading != null)
						{
							groupHeading.setVisibility(View.GONE);
						}
						if (groupLine != null)
						{
							groupLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams query station info with StreamInfoTask2 unless their URI matches
				// lastBadHtml, in which case empty info is shown straight away.
				if (item.type.isLiveStream())
				{
					// Fetch station info unless this address last returned bad HTML
					if (hasNewBadHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask2.ResultListener listener = new Radio230620_TrackInfoResultListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						infoTask = task;
						task.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					LoadCallback listener = new Radio230620_TrackInfoLoadCallback(this, item);
					// Asset files are opened relative to the playlist folder, e.g. folder "radio"
					// and URI "a.mp3" give "radio/a.mp3"; an empty or null folder uses the URI
					// alone.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try
						{
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null
								&& !"".equals(folder))
							{
								fileName = folder + "/" + item.uri;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened the fetch state is cleared and the
							// dialog removal and error toast are posted, so they run after the
							// current dialog call returns.
							e.printStackTrace();
							infoTask          = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										String status = getString(R.string.unable_to_get_info_for_local_file, item.uri);
										Toast.makeText(Radio230620.this, status, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				// With no item to describe, the progress dialog is removed on a later handler turn
				// rather than inside this callback.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries need a playlist, otherwise the item goes to the superclass. Shuffle entries
	 * change the mode but leave result false, so the superclass sees them too. Unknown ids also go
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true; // assume we're handling it
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(shuffleMode, null);
					result = false;
				}
				break;
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(shuffleMode, null);
					result = false;
				}
				break;
			// Prefers the service's now-playing text, skipping the no_track placeholder, plus the
			// URI for remote items; without a service track it describes the playlist's current
			// item; failing both it shares "listening to" with the app title.
			case R.id.share:
				String shareStatus = "";
				if (audioService != null
					&& audioService.hasTrack())
				{
					String currentTrackTitle = audioService.getNowPlayingText();
					if (currentTrackTitle != null
						&& currentTrackTitle.length() > 0)
					{
						if (!currentTrackTitle.equals(getString(R.string.no_track)))
						{
							shareStatus = getString(R.string.listening_to, currentTrackTitle);
						}
					}
					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null)
					{
						if (trackInfo.isRemote())
						{
							if (shareStatus.length() > 0)
							{
								shareStatus += " ";
							}
							shareStatus += trackInfo.uri;
						}
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1)
				{
					AudioItem item1 = playlist.getCurrentItem();

					shareStatus = describeTrack(item1);
				}
				if (shareStatus.length() == 0)
				{
					shareStatus = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareStatus);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Refresh saves the list position, then rebuilds the playlist from resources through
			// the manager, which shows the spinner until the manager answers.
			case R.id.refresh:
				savePlaybackState();
				loadDefaultPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			default:
				result = false;
				break;
		}
		if (!result)
		{
			return super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Marks the position current, then reads the item through the adapter; nothing is sent without
	 * both an item and a service. The service gets this playlist and a PLAY intent with the index.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Clearing the cached view makes updatePlaybackUi look the title view up and
				// reload the now-playing text, which it does only while trackTitleView is null.
				trackTitleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					// When the service is not bound yet, binding with the same intent lets
					// onServiceConnected refresh the interface later.
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * First completely visible row, or 0 when none is fully visible or no layout manager exists.
	 */
	private int getCurrentPosition()
	{
		int position = RecyclerView.NO_POSITION;
		if (layoutManager != null)
		{
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
		}
		if (position == RecyclerView.NO_POSITION)
		{
			position = 0;
		}
		return position;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists, an EXPANDED manager status starts a new expansion and SAVED starts
	 * a load with a one-day maximum age; other statuses leave the current playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio230620_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				loadDefaultPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Repeats the content-ad load done in onCreate into the same container.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdParent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdParent);
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts the playlist's current index, or 0 without a playlist.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go through the service only while it plays this playlist;
				// otherwise they move the local selection and redraw the list, and without a
				// playlist they show an error.
				if (isPlaybackActive())
				{
					Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(backIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles against the saved mode: SEQUENTIAL turns it on, anything else
				// turns it off.
				Playlist.ShuffleMode currentPlaylistModeSetting = getPlaylistMode();
				if (currentPlaylistModeSetting == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist or mode.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Writes the keys onCreate restores. The scroll offset is taken from the live dialog only
	 * while it is showing; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo
			&& trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A background of -1 leaves the controls background alone; the contrast color goes to
	 * applyToolbarColor, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contrastColor)
	{
		if (backgroundColor != -1)
		{
			toolbarBackgroundColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarColor(contrastColor);
	}

	/**
	 * Sets textColor from the theme or the given color and derives tintColor from it, then
	 * recolors the play, pause and stop icons with PorterDuff SRC_IN, which keeps each icon's
	 * shape and replaces its color, and sets the title and time text color. Views are looked up
	 * afresh and missing ones are skipped.
	 */
	private void applyToolbarColor(int newColor)
	{
		// -1 takes the color from the toolbar theme
		if (newColor == -1)
		{
			int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
			}
		}
		else
		{
			textColor = newColor;
		}
		tintColor = textColor;
		int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorTheme != 0)
		{
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorTheme), textColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackView = (TextView)findViewById(R.id.track_title);
		if (trackView != null)
		{
			trackView.setTextColor(textColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(textColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Binds with a START intent carrying player type 3 unless a bind is already in place or
	 * pending, registers receivers for service state, ringtone results and playlist manager
	 * results, then refreshes the playback UI, which does nothing until the service is connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerMode    = PodcastPreferences.getPlayerType(this);

		// Avoid unnecessary rebinding
		if (!serviceBound
			&& !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.START",
											null,
											this,
											AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache work, unbinds, unregisters the receivers and stops progress callbacks, reversing
	 * onStart. The cached title view and seek bar are dropped so they are looked up again after a
	 * restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable
			&& !Radio230620_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// unbindService is called only while bound or binding. Both flags are reset so the next
		// onStart binds again.
		if (serviceBound
			|| bindRequested)
		{
			// Avoid unnecessary unbinding, which can lead to exceptions
			unbindService(audioConnection);
			serviceBound  = false;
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
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Cancels a running info fetch and stops the blinker before releasing the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
		audioService  = null;
		super.onDestroy();
	}

	/**
	 * Writes the first fully visible row as "listIndex" and, with a playlist, its playback state
	 * name and current index into this activity's private preferences; commit writes
	 * synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = getCurrentPosition();
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * The committed "PLAYLIST_MODE" wins, and a stored name that is not a ShuffleMode constant
	 * makes valueOf throw IllegalArgumentException. Without a stored name it takes the local
	 * playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Preferences opened by name, so any code opening the same name reads the same shuffle and
	 * repeat settings.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences(
			"net.mivorio.dev260045.app790958.AudioActivity", MODE_PRIVATE);
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// The binder exposes the service through a reference read here. After marking the bind and
		// refreshing the UI, it starts blinking if the service is paused on this playlist. If the
		// service already holds a non-empty playlist matching this one, the activity adopts the
		// service's object so both share one current index; if the service holds none or an empty
		// one, it receives this playlist; a different non-empty playlist is left in place.
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null)
			{
				if (isPlaybackActive())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			if (playlist != null
				&& audioService != null)
			{
				Playlist playbackPlaylist = audioService.getPlaylist();
				if (playbackPlaylist != null
					&& playbackPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(playbackPlaylist))
					{
						playlist = playbackPlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playbackPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				int trackIndex = autoPlayTrack;
				if (trackIndex >= 0)
				{
					// As in refreshPlaylistView, the requested track starts only when the service
					// is stopped, or paused on another playlist.
					if (audioService.isStopped()
						|| (audioService.isPaused()
							&& !playlist.isSamePlaylist(playbackPlaylist)))
					{
						playTrack(trackIndex);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * True only when a service and playlist both exist and the service's playlist is this
	 * playlist; receivers and buttons use it to ignore playback of other playlists.
	 */
	private boolean isPlaybackActive()
	{
		boolean isActive = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isActive;
	}

	/**
	 * Acts only while the service plays this playlist. A position of -1 shows "0:00". While
	 * playing, pending progress posts on both the seek bar and the time label are removed before
	 * one new post a second later, so only one update chain runs.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null
			&& isPlaybackActive())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int timeMillis = audioService.getPosition();
				String timeString = "0:00";
				if (timeMillis != -1)
				{
					timeString = TimeFormatter.format(timeMillis);
				}
				setCurrentTimeText(timeString);
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						if (seekBar != null)
						{
							seekBar.removeCallbacks(progressUpdater);
						}
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null
			&& newPlaylist != null)
		{
			Playlist playbackPlaylist = audioService.getPlaylist();
			if (playbackPlaylist != null)
			{
				Playlist.prepare();
				// Both receiver callers assign the field before calling, so playlist and
				// newPlaylist are the same object here. The service's index is kept if it still
				// points at the service's current item; otherwise that item is searched in the new
				// playlist, first as an item and then by URI. Example: index 4 no longer holding
				// the current item, found at 3 by URI, selects 3.
				if (!playbackPlaylist.isEqualTo(playlist))
				{
					if (!playbackPlaylist.isSamePlaylist(newPlaylist))
					{
						// Returning early leaves an unrelated service playlist untouched.
						return;
					}
					int currentTrack = playbackPlaylist.getCurrentIndex();
					if (currentTrack == -1
						|| !AudioItem.areSame(playbackPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							currentTrack = newPlaylist.indexOf(track);
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOf(track.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist takes over the service's playback state before it is handed to
				// the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows the spinner in the refresh entry when it exists; otherwise records the request in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		boolean showRefreshAnimation = false;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		else
		{
			showRefreshAnimation = true;
		}
		startProgressWhenReady = showRefreshAnimation;
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}

	/**
	 * Forces the time label visible so a stop between blink steps never leaves it hidden; does
	 * nothing while the label has not been looked up.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null
			&& currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar on first use and sets it and the time label to zero.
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
	 * Returns "radio_event", lowercasing the activity type with the default locale.
	 */
	private static String getAnalyticsEvent()
	{
		String analyticsEvent = "Radio".toLowerCase() + "_event";
		return analyticsEvent;
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
	 * sent; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.action.SAVE",
									   null,
									   this,
									   Radio230620_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230620_playlist.json");
		Radio230620_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to load the saved JSON file with the given maximum age; PLAYLIST_LOADED
	 * installs the result, while PLAYLIST_NOT_LOADED falls back to expanding from resources.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		Intent loadIntent = new Intent("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.action.LOAD",
									   null,
									   this,
									   Radio230620_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230620_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(loadIntent);
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the result is true; from 23
	 * on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canSetTunes = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			canSetTunes = Settings.System.canWrite(this);
		}
		return canSetTunes;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant; back
	 * or an outside touch calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * On connect the service switches to "audio_cache.dat" and merges this activity's own cache
	 * file into it; disconnect clears the bound flag and the loader reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound  = true;
			cacheService.changeCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio230620_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound  = false;
			playlistLoader = null;
		}
	};

	/**
	 * Reconciles the cache record of every playlist item off the main thread and reports whether
	 * any changed; onPostExecute then redraws the list. activity must be assigned before execute,
	 * since every step reads through it. With a service it also starts queued downloads and aligns
	 * playing, streaming and paused states with the service; without one only the file checks run.
	 */
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean>
	{
		Radio230620 activity;

		@Override
		protected final Boolean doInBackground(Void... parameters)
		{
			boolean updates = false;
			if (activity.playlist != null
				&& activity.cacheService != null)
			{
				// The first result gates every file check below: when it is false every cached
				// file counts as missing, so cached flags are cleared and DOWNLOADED records reset
				// to NONE. The second gates starting QUEUED downloads.
				boolean wifiConnected    = NetworkState.isStorageAvailable();
				boolean wifiAvailable = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean currentPlayback = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside this playlist's playback every PLAYING or STREAMING record is set to
					// STOPPED below.
					AudioItem currentTrack = currentPlayback ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int nrItems = activity.playlist.size();
					for (int index = 0; index < nrItems; index++)
					{
						// Checked per item, so cancelling from onStop ends the scan between items.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String trackUrl = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.cacheService.isTracked(trackUrl))
							{
								CacheItem cacheInfo = activity.cacheService.getItem(trackUrl);
								// Example: a record marked cached whose file no longer exists
								// loses the flag; a DOWNLOADED record whose file exists gains it,
								// otherwise drops to NONE; both count as updates.
								if (cacheInfo.cached)
								{
									boolean fileExists = wifiConnected && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheInfo.fileName)).exists();
									if (!fileExists)
									{
										activity.cacheService.setFlag(trackUrl, false);
										updates = true;
									}
								}
								else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = wifiConnected && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheInfo.fileName)).exists();
									if (fileExists)
									{
										activity.cacheService.setFlag(trackUrl, true);
									}
									else
									{
										activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
									}
									updates = true;
								}
								CacheItem.CacheState state = cacheInfo.state;
								if (wifiAvailable
									&& state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable()
										&& !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else
								{
									if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
									{
										if (!currentPlayback)
										{
											activity.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
											updates = true;
										}
										else if (!isCurrentTrack)
										{
											activity.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
											updates = true;
										}
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (currentPlayback
								&& isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState currentState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setState(trackUrl, currentState);
									updates = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
									updates = true;
								}
							}
						}
					}
				}
				else
				{
					int nrItems = activity.playlist.size();
					for (int index = 0; index < nrItems; index++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String trackUrl = item.uri;
							if (activity.cacheService.isTracked(trackUrl))
							{
								CacheItem cacheInfo = activity.cacheService.getItem(trackUrl);
								if (cacheInfo.cached)
								{
									boolean storeExists = wifiConnected && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheInfo.fileName)).exists();
									if (!storeExists)
									{
										activity.cacheService.setFlag(trackUrl, false);
										updates = true;
									}
								}
								else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean storeExists = wifiConnected && activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheInfo.fileName)).exists();
									if (storeExists)
									{
										activity.cacheService.setFlag(trackUrl, true);
									}
									else
									{
										activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
									}
									updates = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(updates);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean updates)
		{
			// A cancelled task skips the redraw.
			if (!isCancelled()
				&& updates
				&& activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Toggles the elapsed time label while playback is paused
	private Blinker blinkHelper = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips the label between visible and invisible; stopBlinking forces it
			// visible again.
			if (currentTimeView != null)
			{
				if (labelVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				labelVisible = !labelVisible;
			}
		}
	});

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Service broadcasts are dropped unless isPlaybackActive holds, so playback of another
	 * playlist never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction();
			if (!Radio230620.this.isPlaybackActive())
			{
				return;
			}
			if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action))
			{
				// The state name is converted with valueOf, so a missing or unknown name throws.
				String status = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(status))
				{
					// Preparing shows the new title and the pause button and rewinds the progress
					// display.
					case Preparing:
						if (Radio230620.this.audioService != null)
						{
							setTrackTitle(Radio230620.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (Radio230620.this.seekBar != null)
						{
							Radio230620.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped clears the title unless it already shows the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					// Playing restarts the one-second progress updates through updatePlaybackUi.
					case Playing:
						updatePlaybackUi();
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
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio230620.this.seekBar != null)
				{
					// Moves the seek bar when present and always updates the time label; a missing
					// extra counts as 0.
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
					Radio230620.this.seekBar.setProgress(seekPosition);
					String status = TimeFormatter.format(seekPosition);
					setCurrentTimeText(status);
				}
				else
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
					String status = TimeFormatter.format(seekPosition);
					setCurrentTimeText(status);
				}
			}
			else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows no_track; while the service is stopped any other text is
				// replaced by an empty title unless no_track is already shown.
				final String title = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
				String status = title;
				if (status == null
					|| status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else if (Radio230620.this.audioService != null
						 && Radio230620.this.audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							status = "";
						}
					}
				}
				setTrackTitle(status);
			}
			else if ("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action))
			{
				// Error messages take the place of the track title.
				String error = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Each run shows the service position, using "0:00" for -1, and posts itself again one second
	 * later while the service is playing, on the seek bar when it exists and on the time label
	 * otherwise. The chain ends when playback stops, and onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int position = audioService.getPosition();
				if (seekBar != null)
				{
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					if (position != -1)
					{
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying)
					{
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction();
			boolean attachToService = false;
			// Attachment is decided before the field is replaced, comparing the service's playlist
			// with the old local one; it applies when the service has none or the same one. The
			// loaded playlist gets repeat OFF and the saved shuffle mode, is synced, shown and
			// saved again.
			if ("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (Radio230620.this.audioService != null
					&& (Radio230620.this.audioService.getPlaylist() == null
						|| Radio230620.this.audioService.getPlaylist().isSamePlaylist(Radio230620.this.playlist)))
				{
					attachToService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio230620.this.getPlaylistMode();

				Playlist pl = Radio230620_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist       = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					Radio230620.this.refreshPlaylistView();
					savePlaylist();
					if (attachToService)
					{
						Radio230620.this.audioService.setPlaylist(playlist);
						Radio230620.this.audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null
						&& isPlaybackActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			// A failed load rebuilds the playlist from resources.
			if ("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				loadDefaultPlaylist();
				return;
			}
			// Follows the LOADED steps without saving, as the EXPAND intent already carries
			// SAVE_AFTER_EXPANDING, then stops the spinner even when no playlist arrived.
			if ("net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (Radio230620.this.audioService != null
					&& (Radio230620.this.audioService.getPlaylist() == null
						|| Radio230620.this.audioService.getPlaylist().isSamePlaylist(Radio230620.this.playlist)))
				{
					attachToService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio230620.this.getPlaylistMode();

				Playlist pl = Radio230620_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist       = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					Radio230620.this.refreshPlaylistView();
					if (attachToService)
					{
						Radio230620.this.audioService.setPlaylist(playlist);
						Radio230620.this.audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
				return;
			}
			// Only the ERROR action passes this test; PLAYLIST_SAVED ends here with nothing done.
			if (!"net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "net.mivorio.dev260045.app790958.Radio230620.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatus = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes
					// anything, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
		}
	}
}
